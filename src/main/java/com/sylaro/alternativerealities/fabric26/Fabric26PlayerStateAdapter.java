/*
 * Moves a server-side player's state in and out of an InventorySnapshot. The state covers the main
 * inventory, armor, offhand, optional ender chest, accessories and optional experience, and every
 * item stack is stored as a string. Each public method first narrows the untyped player with
 * requirePlayer. It then takes the level's registry access, which encodeStack and decodeStack need
 * to build their serialization context. Accessory state goes through AccessoryStateSupport using a
 * codec that wraps those same two methods. apply and clear finish by broadcasting menu changes,
 * and executeCommand runs a slash-stripped command as the player, optionally with full
 * permissions.
 */
package com.sylaro.alternativerealities.fabric26;

import com.sylaro.alternativerealities.core.AccessoryStateSupport;
import com.sylaro.alternativerealities.core.InventorySnapshot;
import com.sylaro.alternativerealities.core.PlayerStateAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class Fabric26PlayerStateAdapter implements PlayerStateAdapter {
    /**
     * The order of this list fixes which snapshot index holds which armor piece, and capture and
     * apply both walk it. Reordering it would restore existing snapshots' boots into a different
     * slot.
     */
    private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(
            EquipmentSlot.FEET,
            EquipmentSlot.LEGS,
            EquipmentSlot.CHEST,
            EquipmentSlot.HEAD);

    @Override
    public UUID playerId(Object player) {
        return requirePlayer(player).getUUID();
    }

    @Override
    public String playerName(Object player) {
        return requirePlayer(player).getGameProfile().name();
    }

    @Override
    public String dimensionId(Object player) {
        return requirePlayer(player).level().dimension().identifier().toString();
    }

    @Override
    public InventorySnapshot capture(Object player, boolean includeEnderChest, boolean includeExperience)
            throws Exception {
        ServerPlayer serverPlayer = requirePlayer(player);
        HolderLookup.Provider registries = serverPlayer.level().registryAccess();
        Inventory inventory = serverPlayer.getInventory();
        // Accessories use the same registry-bound codec, so their strings share the format of the
        // other stacks.
        Map<String, List<String>> accessories = AccessoryStateSupport.capture(serverPlayer, codec(registries));
        // When a flag is off, its field gets an empty list or zeros rather than the player's
        // current values, so the snapshot carries only what was requested.
        return new InventorySnapshot(
                encodeList(inventory.getNonEquipmentItems(), registries),
                encodeEquipment(serverPlayer, ARMOR_SLOTS, registries),
                encodeEquipment(serverPlayer, List.of(EquipmentSlot.OFFHAND), registries),
                includeEnderChest
                        ? encodeContainer(serverPlayer.getEnderChestInventory(), registries)
                        : List.of(),
                accessories,
                includeExperience ? serverPlayer.totalExperience : 0,
                includeExperience ? serverPlayer.experienceLevel : 0,
                includeExperience ? serverPlayer.experienceProgress : 0.0F);
    }

    @Override
    public void apply(
            Object player,
            InventorySnapshot snapshot,
            boolean includeEnderChest,
            boolean includeExperience) throws Exception {
        ServerPlayer serverPlayer = requirePlayer(player);
        HolderLookup.Provider registries = serverPlayer.level().registryAccess();
        // Snapshot lists shorter than the destination leave the remaining slots empty, and extra
        // entries are ignored. If decoding throws partway through, the slots already written stay
        // replaced.
        replaceList(serverPlayer.getInventory().getNonEquipmentItems(), snapshot.items(), registries);
        replaceEquipment(serverPlayer, ARMOR_SLOTS, snapshot.armor(), registries);
        replaceEquipment(serverPlayer, List.of(EquipmentSlot.OFFHAND), snapshot.offhand(), registries);
        if (includeEnderChest) {
            replaceContainer(serverPlayer.getEnderChestInventory(), snapshot.enderChest(), registries);
        }
        // Unlike the ender chest and experience, accessories are applied whatever the flags say.
        AccessoryStateSupport.apply(serverPlayer, snapshot.accessories(), codec(registries));
        if (includeExperience) {
            setExperience(
                    serverPlayer,
                    snapshot.totalExperience(),
                    snapshot.experienceLevel(),
                    snapshot.experienceProgress());
        }
        // Pushes the rewritten slots to the client through both the open menu and the inventory
        // menu.
        synchronizeInventory(serverPlayer);
    }

    @Override
    public void clear(Object player, boolean includeEnderChest, boolean includeExperience) throws Exception {
        ServerPlayer serverPlayer = requirePlayer(player);
        HolderLookup.Provider registries = serverPlayer.level().registryAccess();
        clearList(serverPlayer.getInventory().getNonEquipmentItems());
        clearEquipment(serverPlayer, ARMOR_SLOTS);
        clearEquipment(serverPlayer, List.of(EquipmentSlot.OFFHAND));
        if (includeEnderChest) {
            serverPlayer.getEnderChestInventory().clearContent();
            serverPlayer.getEnderChestInventory().setChanged();
        }
        // Accessories go through the same apply call used for snapshot restores, here with an
        // empty map.
        AccessoryStateSupport.apply(serverPlayer, Map.of(), codec(registries));
        if (includeExperience) {
            // Zeroing uses setExperience, so the client also receives the reset values.
            setExperience(serverPlayer, 0, 0, 0.0F);
        }
        synchronizeInventory(serverPlayer);
    }

    @Override
    public void executeCommand(Object player, String command, boolean operatorPermission) {
        ServerPlayer serverPlayer = requirePlayer(player);
        // For example, "  / /say hi " normalizes to "say hi".
        String normalized = normalizeCommand(command);
        // A null, blank or slash-only command runs nothing.
        if (normalized.isEmpty()) {
            return;
        }
        CommandSourceStack source = serverPlayer.createCommandSourceStack();
        if (operatorPermission) {
            // Without the flag, the command runs with the player's own permission level.
            source = source.withMaximumPermission(PermissionSet.ALL_PERMISSIONS);
        }
        MinecraftServer server = serverPlayer.level().getServer();
        server.getCommands().performPrefixedCommand(source, normalized);
    }

    private static ServerPlayer requirePlayer(Object player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return serverPlayer;
        }
        // Any other type, including null, is rejected here before any state is touched.
        throw new IllegalArgumentException("Expected ServerPlayer");
    }

    /**
     * Produces one string per stack in list order, with empty stacks as "".
     */
    private static List<String> encodeList(List<ItemStack> stacks, HolderLookup.Provider registries) {
        List<String> result = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            result.add(encodeStack(stack, registries));
        }
        return result;
    }

    private static List<String> encodeEquipment(
            ServerPlayer player,
            List<EquipmentSlot> slots,
            HolderLookup.Provider registries) {
        List<String> result = new ArrayList<>(slots.size());
        for (EquipmentSlot slot : slots) {
            result.add(encodeStack(player.getItemBySlot(slot), registries));
        }
        return result;
    }

    private static List<String> encodeContainer(Container container, HolderLookup.Provider registries) {
        // Covers every container slot, so the stored list is as long as the container was at
        // capture time.
        List<String> result = new ArrayList<>(container.getContainerSize());
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            result.add(encodeStack(container.getItem(slot), registries));
        }
        return result;
    }

    private static void replaceList(
            NonNullList<ItemStack> destination,
            List<String> source,
            HolderLookup.Provider registries) throws Exception {
        // The destination's size drives the loop. With 36 slots and 30 stored strings, slots 30 to
        // 35 become empty; with 40 strings, the last 4 are dropped.
        for (int slot = 0; slot < destination.size(); slot++) {
            destination.set(
                    slot,
                    slot < source.size() ? decodeStack(source.get(slot), registries) : ItemStack.EMPTY);
        }
    }

    private static void replaceEquipment(
            ServerPlayer player,
            List<EquipmentSlot> slots,
            List<String> source,
            HolderLookup.Provider registries) throws Exception {
        // Source index i goes to slots.get(i), relying on the same slot order that encodeEquipment
        // used.
        for (int index = 0; index < slots.size(); index++) {
            player.setItemSlot(
                    slots.get(index),
                    index < source.size() ? decodeStack(source.get(index), registries) : ItemStack.EMPTY);
        }
    }

    private static void replaceContainer(
            Container destination,
            List<String> source,
            HolderLookup.Provider registries) throws Exception {
        for (int slot = 0; slot < destination.getContainerSize(); slot++) {
            destination.setItem(
                    slot,
                    slot < source.size() ? decodeStack(source.get(slot), registries) : ItemStack.EMPTY);
        }
        // Marks the container as changed after all its slots have been rewritten.
        destination.setChanged();
    }

    private static void clearList(NonNullList<ItemStack> stacks) {
        // Sets each slot to EMPTY in place, so the list keeps its size.
        for (int slot = 0; slot < stacks.size(); slot++) {
            stacks.set(slot, ItemStack.EMPTY);
        }
    }

    private static void clearEquipment(ServerPlayer player, List<EquipmentSlot> slots) {
        for (EquipmentSlot slot : slots) {
            // Each listed slot is set to EMPTY through the same setter used by replaceEquipment.
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    /**
     * Null and empty stacks become "", which decodeStack's blank check turns back into EMPTY. Any
     * other stack is encoded by ItemStack.CODEC to NBT with registry context, throws if encoding
     * fails, and is stored as the tag's text form.
     */
    private static String encodeStack(ItemStack stack, HolderLookup.Provider registries) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        return ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
                .getOrThrow()
                .toString();
    }

    /**
     * This is the inverse of encodeStack: blank text gives EMPTY, and anything else is parsed as a
     * complete compound tag and then decoded. Malformed text or a codec error throws, which aborts
     * the calling replace loop.
     */
    private static ItemStack decodeStack(String serialized, HolderLookup.Provider registries) throws Exception {
        if (serialized == null || serialized.isBlank()) {
            return ItemStack.EMPTY;
        }
        return ItemStack.CODEC.parse(
                registries.createSerializationContext(NbtOps.INSTANCE),
                TagParser.parseCompoundFully(serialized)).getOrThrow();
    }

    private static AccessoryStateSupport.StackCodec codec(HolderLookup.Provider registries) {
        // The adapter casts the incoming Object to ItemStack, so encode only accepts item stacks.
        // empty() supplies the same EMPTY stack used elsewhere.
        return new AccessoryStateSupport.StackCodec() {
            @Override
            public String encode(Object stack) {
                return encodeStack((ItemStack) stack, registries);
            }

            @Override
            public Object decode(String serialized) throws Exception {
                return decodeStack(serialized, registries);
            }

            @Override
            public Object empty() {
                return ItemStack.EMPTY;
            }
        };
    }

    /**
     * Writing the fields alone does not update the client, so the packet sends the new values. Its
     * arguments are ordered progress, total, level.
     */
    private static void setExperience(ServerPlayer player, int total, int level, float progress) {
        player.totalExperience = total;
        player.experienceLevel = level;
        player.experienceProgress = progress;
        player.connection.send(new ClientboundSetExperiencePacket(progress, total, level));
    }

    private static void synchronizeInventory(ServerPlayer player) {
        // Both menus are flushed because the open container menu may differ from the player's own
        // inventory menu.
        player.containerMenu.broadcastChanges();
        player.inventoryMenu.broadcastChanges();
    }

    private static String normalizeCommand(String command) {
        String normalized = command == null ? "" : command.trim();
        // The loop strips repeated leading slashes and any whitespace between them until the first
        // real character.
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized;
    }
}
