// Stand-in for Minecraft: a player with inventory, ender chest and experience. Slots are named as
// in the stand-in server's commands: inventory.<n>, armor.feet|legs|chest|head, weapon.offhand,
// enderchest.<n>. Experience has two sets of field names, Forge's and the newer ones; the stand-in
// server reconciles them whenever it reads or changes experience (see syncExperience).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Player extends LivingEntity {
    private static final List<String> ARMOR = List.of("feet", "legs", "chest", "head");

    public int f_36079_;
    public int f_36078_;
    public float f_36080_;
    public int totalExperience;
    public int experienceLevel;
    public float experienceProgress;
    public final AbstractContainerMenu f_36095_ = new AbstractContainerMenu();
    public final AbstractContainerMenu inventoryMenu = f_36095_;
    public AbstractContainerMenu f_36096_ = f_36095_;
    public AbstractContainerMenu containerMenu = f_36095_;
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final FoodData foodData = new FoodData();
    private final float[] seenExperience = new float[3];

    public Player(ServerLevel level, GameProfile profile) {
        super("minecraft:player", profile.getId(), level);
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer m_36327_() {
        return enderChest;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChest;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        // Every slot but the offhand is read from the armor list by the slot's ordinal, so the
        // main hand does not give the selected hotbar item as it does in Minecraft.
        return slot == EquipmentSlot.OFFHAND ? inventory.f_35976_.get(0) : inventory.f_35975_.get(slot.ordinal());
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.OFFHAND) {
            inventory.f_35976_.set(0, stack);
        } else {
            inventory.f_35975_.set(slot.ordinal(), stack);
        }
    }

    @Override
    public String displayName() {
        return profile.getName();
    }

    /** Every slot by name, empty ones included. */
    public Map<String, ItemStack> slots() {
        Map<String, ItemStack> slots = new LinkedHashMap<>();
        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            slots.put("inventory." + i, inventory.f_35974_.get(i));
        }
        for (int i = 0; i < ARMOR.size(); i++) {
            slots.put("armor." + ARMOR.get(i), inventory.f_35975_.get(i));
        }
        slots.put("weapon.offhand", inventory.f_35976_.get(0));
        for (int i = 0; i < enderChest.m_6643_(); i++) {
            slots.put("enderchest." + i, enderChest.m_8020_(i));
        }
        return slots;
    }

    /** Throws IllegalArgumentException or IndexOutOfBoundsException for a slot that does not exist. */
    public void setSlot(String name, ItemStack stack) {
        String[] parts = name.split("\\.", 2);
        String index = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "inventory" -> inventory.f_35974_.set(Integer.parseInt(index), stack);
            case "armor" -> inventory.f_35975_.set(ARMOR.indexOf(index), stack);
            case "weapon" -> inventory.f_35976_.set(index.equals("offhand") ? 0 : -1, stack);
            case "enderchest" -> enderChest.m_6836_(Integer.parseInt(index), stack);
            default -> throw new IllegalArgumentException("No slot " + name);
        }
    }

    /**
     * Makes both field sets hold the same experience: the set the mod changed since the last
     * reconciling wins. Returns total, level and progress.
     */
    public float[] syncExperience() {
        boolean newerNames = totalExperience != seenExperience[0] || experienceLevel != seenExperience[1]
                || experienceProgress != seenExperience[2];
        if (newerNames) {
            f_36079_ = totalExperience;
            f_36078_ = experienceLevel;
            f_36080_ = experienceProgress;
        } else {
            totalExperience = f_36079_;
            experienceLevel = f_36078_;
            experienceProgress = f_36080_;
        }
        seenExperience[0] = f_36079_;
        seenExperience[1] = f_36078_;
        seenExperience[2] = f_36080_;
        return seenExperience.clone();
    }

    /** Adds points, raising the level each time the bar fills. */
    public void giveExperiencePoints(int points) {
        // Only a filling bar is handled here: negative points can leave progress below zero,
        // whereas Minecraft's Player lowers the level until progress is back in range and keeps
        // the total from going below zero.
        syncExperience();
        f_36079_ += points;
        f_36080_ += (float) points / xpNeededForNextLevel();
        while (f_36080_ >= 1.0f) {
            f_36080_ = (f_36080_ - 1.0f) * xpNeededForNextLevel();
            f_36078_++;
            f_36080_ /= xpNeededForNextLevel();
        }
        syncExperience();
    }

    public void giveExperienceLevels(int levels) {
        syncExperience();
        // A negative count can take the level below zero here, whereas Minecraft's Player then
        // sets level, progress and total to zero.
        f_36078_ += levels;
        syncExperience();
    }

    private int xpNeededForNextLevel() {
        return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    /** The player's slots and experience as saved in the world's player data. */
    public CompoundTag saveWithoutId() {
        CompoundTag tag = new CompoundTag();
        slots().forEach((slot, stack) -> {
            if (!stack.m_41619_()) {
                tag.put(slot, stack.m_41739_(new CompoundTag()));
            }
        });
        float[] experience = syncExperience();
        tag.put("XpTotal", (int) experience[0]);
        tag.put("XpLevel", (int) experience[1]);
        tag.put("XpP", experience[2]);
        return tag;
    }

    public void load(CompoundTag tag) {
        slots().keySet().forEach(slot -> {
            if (tag.get(slot) instanceof CompoundTag stack) {
                setSlot(slot, ItemStack.m_41712_(stack));
            }
        });
        // Each experience key must hold a value of the cast type, whereas Minecraft's player
        // loading reads a missing number as zero.
        f_36079_ = (Integer) tag.get("XpTotal");
        f_36078_ = (Integer) tag.get("XpLevel");
        f_36080_ = (Float) tag.get("XpP");
        syncExperience();
    }
}
