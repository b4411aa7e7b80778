// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
// Slots are named as in the stand-in server's commands: inventory.<n>, armor.feet|legs|chest|head,
// weapon.offhand, enderchest.<n>.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class class_3222 extends class_1297 {
    private static final List<String> ARMOR = List.of("feet", "legs", "chest", "head");

    public int field_7495;
    public int field_7520;
    public float field_7510;
    public final class_3244 field_13987 = new class_3244(this);
    public final class_1703 field_7498 = new class_1703();
    public class_1703 field_7512 = field_7498;
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    private final class_1263 enderChest = new class_1263() {
        private final class_2371<class_1799> slots = class_2371.withSize(27, class_1799.field_8037);

        @Override
        public int method_5439() {
            return slots.size();
        }

        @Override
        public class_1799 method_5438(int slot) {
            return slots.get(slot);
        }

        @Override
        public void method_5447(int slot, class_1799 stack) {
            slots.set(slot, stack);
        }

        /** Nothing to mark: the stand-in server saves a player's slots when the player leaves. */
        @Override
        public void method_5431() {
        }

        @Override
        public void method_5448() {
            slots.replaceAll(stack -> class_1799.field_8037);
        }
    };
    private class_3218 level;
    private double x;
    private double y;
    private double z;

    public class_3222(class_3218 level, GameProfile profile) {
        this.level = level;
        this.profile = profile;
    }

    public UUID method_5667() {
        return profile.getId();
    }

    public GameProfile method_7334() {
        return profile;
    }

    public class_3218 method_37908() {
        return level;
    }

    public class_3218 method_51469() {
        return level;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1263 method_7274() {
        return enderChest;
    }

    public MinecraftServer method_5682() {
        return level.server();
    }

    /** Every player of the stand-in server is an operator of the highest level. */
    public class_2168 method_5671() {
        return new class_2168(this, level, 4);
    }

    public class_7225.class_7874 method_56673() {
        return method_5682().method_30611();
    }

    public void moveTo(class_3218 level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void sendMessage(class_2561 message) {
        method_5682().print(message.getString());
    }

    /** Every slot by name, empty ones included. */
    public Map<String, class_1799> slots() {
        Map<String, class_1799> slots = new LinkedHashMap<>();
        for (int i = 0; i < inventory.field_7547.size(); i++) {
            slots.put("inventory." + i, inventory.field_7547.get(i));
        }
        for (int i = 0; i < ARMOR.size(); i++) {
            slots.put("armor." + ARMOR.get(i), inventory.field_7548.get(i));
        }
        slots.put("weapon.offhand", inventory.field_7544.get(0));
        for (int i = 0; i < enderChest.method_5439(); i++) {
            slots.put("enderchest." + i, enderChest.method_5438(i));
        }
        return slots;
    }

    /** Throws IllegalArgumentException or IndexOutOfBoundsException for a slot that does not exist. */
    public void setSlot(String name, class_1799 stack) {
        String[] parts = name.split("\\.", 2);
        String index = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "inventory" -> inventory.field_7547.set(Integer.parseInt(index), stack);
            case "armor" -> inventory.field_7548.set(ARMOR.indexOf(index), stack);
            case "weapon" -> inventory.field_7544.set(index.equals("offhand") ? 0 : -1, stack);
            case "enderchest" -> enderChest.method_5447(Integer.parseInt(index), stack);
            default -> throw new IllegalArgumentException("No slot " + name);
        }
    }

    /** Adds points, raising the level each time the bar fills. */
    public void giveExperiencePoints(int points) {
        field_7495 += points;
        // Unlike the game's addExperience, negative points never lower the level here and the
        // total is not clamped at zero, so progress can fall below 0.
        field_7510 += (float) points / xpNeededForNextLevel();
        while (field_7510 >= 1.0f) {
            field_7510 = (field_7510 - 1.0f) * xpNeededForNextLevel();
            field_7520++;
            field_7510 /= xpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // The game's addExperienceLevels resets the level, progress and total to zero when the
        // level would drop below zero; here the level just goes negative.
        field_7520 += levels;
    }

    private int xpNeededForNextLevel() {
        return field_7520 >= 30 ? 112 + (field_7520 - 30) * 9 : field_7520 >= 15 ? 37 + (field_7520 - 15) * 5 : 7 + field_7520 * 2;
    }

    /** The player's slots and experience as saved in the world's player data. */
    public class_2487 save() {
        class_2487 tag = new class_2487();
        // The game saves items in Inventory and EnderItems lists with Slot bytes; this stub keys
        // each non-empty stack by its slot name.
        slots().forEach((slot, stack) -> {
            if (!stack.method_7960()) {
                tag.put(slot, stack.method_7953(new class_2487()));
            }
        });
        tag.put("XpTotal", field_7495);
        tag.put("XpLevel", field_7520);
        tag.put("XpP", field_7510);
        return tag;
    }

    public void load(class_2487 tag) {
        slots().keySet().forEach(slot -> {
            if (tag.get(slot) instanceof class_2487 stack) {
                setSlot(slot, class_1799.method_7915(stack));
            }
        });
        // A tag without XpTotal, XpLevel or XpP throws NullPointerException on unboxing here,
        // while the game reads a missing number as 0.
        field_7495 = (Integer) tag.get("XpTotal");
        field_7520 = (Integer) tag.get("XpLevel");
        field_7510 = (Float) tag.get("XpP");
    }
}
