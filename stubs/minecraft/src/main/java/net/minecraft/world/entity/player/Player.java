// Stand-in for Minecraft: a player with inventory, ender chest and experience. Slots are named as
// in the stand-in server's commands: inventory.<n>, armor.feet|legs|chest|head, weapon.offhand,
// enderchest.<n>.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Player extends Entity {
    private static final List<String> ARMOR = List.of("feet", "legs", "chest", "head");

    public int f_36079_;
    public int f_36078_;
    public float f_36080_;
    public final AbstractContainerMenu f_36095_ = new AbstractContainerMenu();
    public AbstractContainerMenu f_36096_ = f_36095_;
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();

    public Player(ServerLevel level, GameProfile profile) {
        super("minecraft:player", profile.getId(), level);
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public PlayerEnderChestContainer m_36327_() {
        return enderChest;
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

    /** Adds points, raising the level each time the bar fills. */
    public void giveExperiencePoints(int points) {
        f_36079_ += points;
        f_36080_ += (float) points / xpNeededForNextLevel();
        while (f_36080_ >= 1.0f) {
            f_36080_ = (f_36080_ - 1.0f) * xpNeededForNextLevel();
            f_36078_++;
            f_36080_ /= xpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        f_36078_ += levels;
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
        tag.put("XpTotal", f_36079_);
        tag.put("XpLevel", f_36078_);
        tag.put("XpP", f_36080_);
        return tag;
    }

    public void load(CompoundTag tag) {
        slots().keySet().forEach(slot -> {
            if (tag.get(slot) instanceof CompoundTag stack) {
                setSlot(slot, ItemStack.m_41712_(stack));
            }
        });
        f_36079_ = (Integer) tag.get("XpTotal");
        f_36078_ = (Integer) tag.get("XpLevel");
        f_36080_ = (Float) tag.get("XpP");
    }
}
