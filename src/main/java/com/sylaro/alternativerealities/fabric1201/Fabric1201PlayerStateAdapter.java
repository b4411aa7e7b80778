/*
 * Implements the core PlayerStateAdapter for class_3222 players: it reads, restores and empties
 * their main, armor and offhand lists, ender chest, accessories and experience, and runs commands
 * as them. Each public method first goes through requirePlayer, which throws
 * IllegalArgumentException for any other object. Stacks travel as strings: encodeStack writes a
 * stack into a fresh class_2487 and takes its toString, decodeStack parses that back, and an empty
 * stack maps to "" and back. codec hands the same two functions to AccessoryStateSupport, so
 * accessory slots use this format too. apply and clear both end with synchronizeInventory.
 */
package com.sylaro.alternativerealities.fabric1201;

import com.sylaro.alternativerealities.core.AccessoryStateSupport;
import com.sylaro.alternativerealities.core.InventorySnapshot;
import com.sylaro.alternativerealities.core.PlayerStateAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2748;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class Fabric1201PlayerStateAdapter implements PlayerStateAdapter {
    @Override
    public UUID playerId(Object playerObject) {
        return requirePlayer(playerObject).method_5667();
    }

    @Override
    public String playerName(Object playerObject) {
        return requirePlayer(playerObject).method_7334().getName();
    }

    @Override
    public String dimensionId(Object playerObject) {
        return requirePlayer(playerObject).method_37908()
                .method_27983()
                .method_29177()
                .toString();
    }

    /**
     * The ender chest and experience are captured only when their flags are set; otherwise the
     * snapshot holds an empty list and zeros, not the player's values. Accessories are captured in
     * every case.
     */
    @Override
    public InventorySnapshot capture(
            Object playerObject,
            boolean includeEnderChest,
            boolean includeExperience
    ) throws Exception {
        class_3222 player = requirePlayer(playerObject);
        class_1661 inventory = player.method_31548();
        Map<String, List<String>> accessories = AccessoryStateSupport.capture(player, codec());
        return new InventorySnapshot(
                encodeList(inventory.field_7547),
                encodeList(inventory.field_7548),
                encodeList(inventory.field_7544),
                includeEnderChest ? encodeInventory(player.method_7274()) : List.of(),
                accessories,
                includeExperience ? player.field_7495 : 0,
                includeExperience ? player.field_7520 : 0,
                includeExperience ? player.field_7510 : 0.0f
        );
    }

    /**
     * Order is main, armor, offhand, optional ender chest, accessories, optional experience, then
     * sync. Accessories are applied even when both flags are false. A decode exception stops
     * midway, leaving earlier slots replaced and the sync not run.
     */
    @Override
    public void apply(
            Object playerObject,
            InventorySnapshot snapshot,
            boolean includeEnderChest,
            boolean includeExperience
    ) throws Exception {
        class_3222 player = requirePlayer(playerObject);
        class_1661 inventory = player.method_31548();
        replaceList(inventory.field_7547, snapshot.items());
        replaceList(inventory.field_7548, snapshot.armor());
        replaceList(inventory.field_7544, snapshot.offhand());
        if (includeEnderChest) {
            replaceInventory(player.method_7274(), snapshot.enderChest());
        }
        AccessoryStateSupport.apply(player, snapshot.accessories(), codec());
        if (includeExperience) {
            setExperience(
                    player,
                    snapshot.totalExperience(),
                    snapshot.experienceLevel(),
                    snapshot.experienceProgress()
            );
        }
        synchronizeInventory(player);
    }

    @Override
    public void clear(
            Object playerObject,
            boolean includeEnderChest,
            boolean includeExperience
    ) throws Exception {
        class_3222 player = requirePlayer(playerObject);
        class_1661 inventory = player.method_31548();
        clearList(inventory.field_7547);
        clearList(inventory.field_7548);
        clearList(inventory.field_7544);
        if (includeEnderChest) {
            clearInventory(player.method_7274());
        }
        // Accessories are emptied by applying an empty map through the same path apply uses.
        AccessoryStateSupport.apply(player, Map.of(), codec());
        if (includeExperience) {
            setExperience(player, 0, 0, 0.0f);
        }
        synchronizeInventory(player);
    }

    /**
     * A command that is blank after normalising is silently skipped. With operatorPermission the
     * player's source is replaced by the method_9206(4) copy. A player with no server makes
     * requireNonNull throw before anything runs.
     */
    @Override
    public void executeCommand(
            Object playerObject,
            String command,
            boolean operatorPermission
    ) {
        class_3222 player = requirePlayer(playerObject);
        String normalized = normalizeCommand(command);
        if (normalized.isEmpty()) {
            return;
        }
        class_2168 source = player.method_5671();
        if (operatorPermission) {
            source = source.method_9206(4);
        }
        MinecraftServer server = Objects.requireNonNull(player.method_5682(), "Player is not attached to a server");
        server.method_3734().method_44252(source, normalized);
    }

    private static class_3222 requirePlayer(Object object) {
        if (object instanceof class_3222 player) {
            return player;
        }
        throw new IllegalArgumentException("Expected ServerPlayerEntity");
    }

    /**
     * Empty slots are kept as "", so each string's index is its slot: [stack, empty, stack]
     * encodes as [s, "", s].
     */
    private static List<String> encodeList(List<class_1799> stacks) {
        List<String> result = new ArrayList<>(stacks.size());
        for (class_1799 stack : stacks) {
            result.add(encodeStack(stack));
        }
        return result;
    }

    private static List<String> encodeInventory(class_1263 inventory) {
        List<String> result = new ArrayList<>(inventory.method_5439());
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            result.add(encodeStack(inventory.method_5438(slot)));
        }
        return result;
    }

    /**
     * The destination's size drives the loop. Missing source entries empty their slots and extra
     * ones are ignored: 4 slots with 2 strings leave slots 2 and 3 empty.
     */
    private static void replaceList(class_2371<class_1799> destination, List<String> source) throws Exception {
        for (int slot = 0; slot < destination.size(); slot++) {
            destination.set(slot, slot < source.size() ? decodeStack(source.get(slot)) : class_1799.field_8037);
        }
    }

    private static void replaceInventory(class_1263 destination, List<String> source) throws Exception {
        for (int slot = 0; slot < destination.method_5439(); slot++) {
            destination.method_5447(slot, slot < source.size() ? decodeStack(source.get(slot)) : class_1799.field_8037);
        }
        // method_5431 runs once, after every slot has been written.
        destination.method_5431();
    }

    private static void clearList(class_2371<class_1799> stacks) {
        for (int slot = 0; slot < stacks.size(); slot++) {
            stacks.set(slot, class_1799.field_8037);
        }
    }

    private static void clearInventory(class_1263 inventory) {
        inventory.method_5448();
        inventory.method_5431();
    }

    private static String encodeStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }
        return stack.method_7953(new class_2487()).toString();
    }

    /**
     * Blank or null decodes to the empty stack, mirroring encodeStack's "" so empty slots
     * round-trip.
     */
    private static class_1799 decodeStack(String serialized) throws Exception {
        if (serialized == null || serialized.isBlank()) {
            return class_1799.field_8037;
        }
        return class_1799.method_7915(class_2522.method_10718(serialized));
    }

    /**
     * A new codec each call. encode casts to class_1799, so any other object throws
     * ClassCastException.
     */
    private static AccessoryStateSupport.StackCodec codec() {
        return new AccessoryStateSupport.StackCodec() {
            @Override
            public String encode(Object stack) {
                return Fabric1201PlayerStateAdapter.encodeStack((class_1799) stack);
            }

            @Override
            public Object decode(String serialized) throws Exception {
                return Fabric1201PlayerStateAdapter.decodeStack(serialized);
            }

            @Override
            public Object empty() {
                return class_1799.field_8037;
            }
        };
    }

    private static void setExperience(
            class_3222 player,
            int total,
            int level,
            float progress
    ) {
        // The three fields are written first, and the same values then go into a class_2748 passed
        // to player.field_13987, with progress first and total last.
        player.field_7495 = total;
        player.field_7520 = level;
        player.field_7510 = progress;
        player.field_13987.method_14364(new class_2748(progress, level, total));
    }

    private static void synchronizeInventory(class_3222 player) {
        player.field_7512.method_7623();
        player.field_7498.method_7623();
    }

    /**
     * Trims, then strips every leading slash, trimming after each. "  // say hi " becomes "/ say
     * hi", then "say hi"; null and "/ /" both end as "".
     */
    private static String normalizeCommand(String command) {
        String normalized = command == null ? "" : command.trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized;
    }
}
