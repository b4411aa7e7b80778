/*
 * Translates between a Fabric server player and the core InventorySnapshot, so the
 * platform-neutral service can capture, restore, wipe and run commands for players it holds only
 * as Objects. Every item stack is written as an NBT string through the player's registry lookup,
 * with an empty string for an empty slot, and read back the same way. Accessory slots go through
 * AccessoryStateSupport with a codec built on those same helpers. The main, armor and offhand
 * lists and the accessories are always handled; the ender chest and experience are handled only
 * when the flags ask. Apply and clear finish by pushing the changed slots to the client.
 */
package com.sylaro.alternativerealities.fabric1211;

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
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2748;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public final class Fabric1211PlayerStateAdapter implements PlayerStateAdapter {
    /**
     * Every public method goes through requirePlayer, so passing anything but a server player
     * throws IllegalArgumentException.
     */
    @Override public UUID playerId(Object player) { return requirePlayer(player).method_5667(); }
    @Override public String playerName(Object player) { return requirePlayer(player).method_7334().getName(); }
    @Override public String dimensionId(Object player) {
        return requirePlayer(player).method_37908().method_27983().method_29177().toString();
    }

    @Override
    public InventorySnapshot capture(Object player, boolean includeEnderChest, boolean includeExperience) throws Exception {
        class_3222 serverPlayer = requirePlayer(player);
        class_7225.class_7874 registries = serverPlayer.method_56673();
        class_1661 inventory = serverPlayer.method_31548();
        Map<String, List<String>> accessories = AccessoryStateSupport.capture(serverPlayer, codec(registries));
        return new InventorySnapshot(
                encodeList(inventory.field_7547, registries),
                encodeList(inventory.field_7548, registries),
                encodeList(inventory.field_7544, registries),
                includeEnderChest ? encodeInventory(serverPlayer.method_7274(), registries) : List.of(),
                accessories,
                includeExperience ? serverPlayer.field_7495 : 0,
                includeExperience ? serverPlayer.field_7520 : 0,
                includeExperience ? serverPlayer.field_7510 : 0.0F
        );
    }

    @Override
    public void apply(Object player, InventorySnapshot snapshot, boolean includeEnderChest, boolean includeExperience) throws Exception {
        class_3222 serverPlayer = requirePlayer(player);
        class_7225.class_7874 registries = serverPlayer.method_56673();
        class_1661 inventory = serverPlayer.method_31548();
        replaceList(inventory.field_7547, snapshot.items(), registries);
        replaceList(inventory.field_7548, snapshot.armor(), registries);
        replaceList(inventory.field_7544, snapshot.offhand(), registries);
        if (includeEnderChest) replaceInventory(serverPlayer.method_7274(), snapshot.enderChest(), registries);
        AccessoryStateSupport.apply(serverPlayer, snapshot.accessories(), codec(registries));
        if (includeExperience) {
            setExperience(serverPlayer, snapshot.totalExperience(), snapshot.experienceLevel(), snapshot.experienceProgress());
        }
        synchronizeInventory(serverPlayer);
    }

    @Override
    public void clear(Object player, boolean includeEnderChest, boolean includeExperience) throws Exception {
        class_3222 serverPlayer = requirePlayer(player);
        class_7225.class_7874 registries = serverPlayer.method_56673();
        class_1661 inventory = serverPlayer.method_31548();
        clearList(inventory.field_7547);
        clearList(inventory.field_7548);
        clearList(inventory.field_7544);
        if (includeEnderChest) clearInventory(serverPlayer.method_7274());
        // Accessories are cleared by applying an empty map through the normal accessory path.
        AccessoryStateSupport.apply(serverPlayer, Map.of(), codec(registries));
        if (includeExperience) setExperience(serverPlayer, 0, 0, 0.0F);
        synchronizeInventory(serverPlayer);
    }

    @Override
    public void executeCommand(Object player, String command, boolean operatorPermission) {
        class_3222 serverPlayer = requirePlayer(player);
        String normalized = normalizeCommand(command);
        if (normalized.isEmpty()) return;
        class_2168 source = serverPlayer.method_5671();
        // When operatorPermission is set, the source is raised to level 4; otherwise the player's
        // own source is used.
        if (operatorPermission) source = source.method_9206(4);
        MinecraftServer server = Objects.requireNonNull(serverPlayer.method_5682(), "Player is not attached to a server");
        server.method_3734().method_44252(source, normalized);
    }

    private static class_3222 requirePlayer(Object player) {
        if (player instanceof class_3222 serverPlayer) return serverPlayer;
        throw new IllegalArgumentException("Expected ServerPlayerEntity");
    }
    /**
     * Adds one string per slot, empty slots included, so the result is the same size as the list.
     */
    private static List<String> encodeList(List<class_1799> stacks, class_7225.class_7874 registries) {
        List<String> result = new ArrayList<>(stacks.size());
        for (class_1799 stack : stacks) result.add(encodeStack(stack, registries));
        return result;
    }
    private static List<String> encodeInventory(class_1263 inventory,
            class_7225.class_7874 registries) {
        List<String> result = new ArrayList<>(inventory.method_5439());
        for (int slot = 0; slot < inventory.method_5439(); slot++) result.add(encodeStack(inventory.method_5438(slot), registries));
        return result;
    }
    /**
     * Walks the destination size, not the source size. For a 4-slot list and 2 strings, slots 0
     * and 1 are decoded and slots 2 and 3 emptied; with 6 strings the last 2 are ignored.
     */
    private static void replaceList(class_2371<class_1799> destination, List<String> source, class_7225.class_7874 registries) throws Exception {
        for (int slot = 0; slot < destination.size(); slot++) {
            destination.set(slot, slot < source.size() ? decodeStack(source.get(slot), registries) : class_1799.field_8037);
        }
    }
    /**
     * Same padding and cutting as replaceList, plus one change notice to the container after all
     * slots are set.
     */
    private static void replaceInventory(class_1263 destination, List<String> source, class_7225.class_7874 registries) throws Exception {
        for (int slot = 0; slot < destination.method_5439(); slot++) {
            destination.method_5447(slot, slot < source.size() ? decodeStack(source.get(slot), registries) : class_1799.field_8037);
        }
        destination.method_5431();
    }
    private static void clearList(class_2371<class_1799> stacks) { for (int i = 0; i < stacks.size(); i++) stacks.set(i, class_1799.field_8037); }
    private static void clearInventory(class_1263 inventory) { inventory.method_5448(); inventory.method_5431(); }
    /**
     * Null and empty stacks both become the empty string, which decodeStack turns back into an
     * empty stack.
     */
    private static String encodeStack(class_1799 stack, class_7225.class_7874 registries) {
        return stack == null || stack.method_7960() ? "" : stack.method_57358(registries).toString();
    }
    /**
     * A blank string gives an empty stack. A parse error is thrown to the caller, while a parsed
     * tag that forms no valid stack quietly becomes empty.
     */
    private static class_1799 decodeStack(String serialized, class_7225.class_7874 registries) throws Exception {
        if (serialized == null || serialized.isBlank()) return class_1799.field_8037;
        class_2520 nbt = class_2522.method_10718(serialized);
        return class_1799.method_57360(registries, nbt).orElse(class_1799.field_8037);
    }
    /**
     * Lets AccessoryStateSupport handle stacks as plain Objects. encode casts, so a non-stack
     * object throws ClassCastException.
     */
    private static AccessoryStateSupport.StackCodec codec(class_7225.class_7874 registries) {
        return new AccessoryStateSupport.StackCodec() {
            @Override public String encode(Object stack) { return encodeStack((class_1799) stack, registries); }
            @Override public Object decode(String serialized) throws Exception { return decodeStack(serialized, registries); }
            @Override public Object empty() { return class_1799.field_8037; }
        };
    }
    /**
     * The fields are set on the server and then sent to the client in one packet. Note the packet
     * takes progress, level, total, the reverse of this method's parameter order.
     */
    private static void setExperience(class_3222 player, int total, int level, float progress) {
        player.field_7495 = total; player.field_7520 = level; player.field_7510 = progress;
        player.field_13987.method_14364(new class_2748(progress, level, total));
    }
    /**
     * Sends content updates on both of the player's handlers so the client sees the slots that
     * were just replaced.
     */
    private static void synchronizeInventory(class_3222 player) {
        player.field_7512.method_7623(); player.field_7498.method_7623();
    }
    /**
     * Trims and strips any number of leading slashes: "  //say hi " becomes "say hi", "/ /give x"
     * becomes "give x", and null becomes "".
     */
    private static String normalizeCommand(String command) {
        String normalized = command == null ? "" : command.trim();
        while (normalized.startsWith("/")) normalized = normalized.substring(1).trim();
        return normalized;
    }
}
