/*
 * Connects server players to the PlayerStateAdapter contract: identity and dimension lookups,
 * capturing inventory state into an InventorySnapshot, applying or clearing that state, and
 * running commands as the player. Each item stack becomes a text NBT string through the item codec
 * and the player's registry access, and empty stacks become empty strings. Lists are kept one
 * entry per slot, so positions survive the round trip. Apply and clear write the main inventory,
 * armour and offhand, and optionally the ender chest and experience. They hand accessories to
 * AccessoryStateSupport with a codec built from the same helpers, then broadcast the inventory
 * changes.
 */
package com.sylaro.alternativerealities.neoforge1211;

import com.sylaro.alternativerealities.api.PlayerAttributeHandler;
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

public final class NeoForge1211PlayerStateAdapter implements PlayerStateAdapter {
    @Override
    public Map<String, PlayerAttributeHandler> playerAttributeHandlers() {
        // Returns a newly built handler map on each call.
        return BuiltinPlayerAttributes.handlers();
    }

    /**
     * Sets the index order of snapshot.armor(), with index 0 as feet and 3 as head. Capture, apply
     * and clear all use this list, so reordering it moves saved armour into different slots.
     */
    private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD);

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
        // The dimension key as text, in namespace:path form.
        return requirePlayer(player).level().dimension().identifier().toString();
    }

    @Override
    public InventorySnapshot capture(Object player, boolean includeEnderChest, boolean includeExperience)
            throws Exception {
        ServerPlayer serverPlayer = requirePlayer(player);
        HolderLookup.Provider registries = serverPlayer.level().registryAccess();
        Inventory inventory = serverPlayer.getInventory();
        // Accessories go through AccessoryStateSupport, using a codec bound to this player's
        // registries.
        Map<String, List<String>> accessories = AccessoryStateSupport.capture(serverPlayer, codec(registries));

        return new InventorySnapshot(
                encodeList(inventory.getNonEquipmentItems(), registries),
                encodeEquipment(serverPlayer, ARMOR_SLOTS, registries),
                encodeEquipment(serverPlayer, List.of(EquipmentSlot.OFFHAND), registries),
                includeEnderChest ? encodeContainer(serverPlayer.getEnderChestInventory(), registries) : List.of(),
                accessories,
                includeExperience ? serverPlayer.totalExperience : 0,
                includeExperience ? serverPlayer.experienceLevel : 0,
                includeExperience ? serverPlayer.experienceProgress : 0.0f);
    }

    @Override
    public void apply(Object player, InventorySnapshot snapshot, boolean includeEnderChest, boolean includeExperience)
            throws Exception {
        ServerPlayer serverPlayer = requirePlayer(player);
        HolderLookup.Provider registries = serverPlayer.level().registryAccess();
        // Slots are decoded and written one at a time, so a decode failure partway through leaves
        // the earlier slots already replaced.
        replaceList(serverPlayer.getInventory().getNonEquipmentItems(), snapshot.items(), registries);
        replaceEquipment(serverPlayer, ARMOR_SLOTS, snapshot.armor(), registries);
        replaceEquipment(serverPlayer, List.of(EquipmentSlot.OFFHAND), snapshot.offhand(), registries);
        if (includeEnderChest) {
            // With the flag off, the ender chest is left untouched.
            replaceContainer(serverPlayer.getEnderChestInventory(), snapshot.enderChest(), registries);
        }
        // Accessories are applied whatever the two flags are.
        AccessoryStateSupport.apply(serverPlayer, snapshot.accessories(), codec(registries));
        if (includeExperience) {
            setExperience(serverPlayer, snapshot.totalExperience(), snapshot.experienceLevel(), snapshot.experienceProgress());
        }
        // Sent last, so the client sees every slot change made above.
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
            // Marks the container as changed after it is emptied.
            serverPlayer.getEnderChestInventory().setChanged();
        }
        // Accessories are reset by passing an empty map through the same apply path that restores
        // them.
        AccessoryStateSupport.apply(serverPlayer, Map.of(), codec(registries));
        if (includeExperience) {
            // Zeroing goes through setExperience, so the client's experience bar updates too.
            setExperience(serverPlayer, 0, 0, 0.0f);
        }
        synchronizeInventory(serverPlayer);
    }

    @Override
    public void executeCommand(Object player, String command, boolean operatorPermission) {
        ServerPlayer serverPlayer = requirePlayer(player);
        // A blank or slash-only command is ignored, for example " / " normalizes to "" and returns
        // without running anything.
        String normalized = normalizeCommand(command);
        if (normalized.isEmpty()) {
            return;
        }

        CommandSourceStack source = serverPlayer.createCommandSourceStack();
        // With the flag set, the source gets every permission; otherwise the player's own
        // permissions apply.
        if (operatorPermission) {
            source = source.withMaximumPermission(PermissionSet.ALL_PERMISSIONS);
        }
        MinecraftServer server = serverPlayer.level().getServer();
        // Runs through the server's command dispatcher with the player as the source.
        server.getCommands().performPrefixedCommand(source, normalized);
    }

    private static ServerPlayer requirePlayer(Object player) {
        // A null argument fails the instanceof test too, so it gets the same
        // IllegalArgumentException.
        if (player instanceof ServerPlayer serverPlayer) {
            return serverPlayer;
        }
        throw new IllegalArgumentException("Expected ServerPlayer");
    }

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

    /**
     * One entry per container slot, up to getContainerSize.
     */
    private static List<String> encodeContainer(Container container, HolderLookup.Provider registries) {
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
        // Loops over the destination size, so extra source entries are ignored and missing ones
        // become empty. A 30-entry list written into 36 slots leaves the last 6 empty.
        for (int slot = 0; slot < destination.size(); slot++) {
            destination.set(slot, slot < source.size() ? decodeStack(source.get(slot), registries) : ItemStack.EMPTY);
        }
    }

    private static void replaceEquipment(
            ServerPlayer player,
            List<EquipmentSlot> slots,
            List<String> source,
            HolderLookup.Provider registries) throws Exception {
        // A short source clears the remaining slots, so two armour strings set feet and legs and
        // empty chest and head.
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
            destination.setItem(slot, slot < source.size() ? decodeStack(source.get(slot), registries) : ItemStack.EMPTY);
        }
        // Marks the container as changed once all slots are written.
        destination.setChanged();
    }

    private static void clearList(NonNullList<ItemStack> stacks) {
        for (int slot = 0; slot < stacks.size(); slot++) {
            stacks.set(slot, ItemStack.EMPTY);
        }
    }

    private static void clearEquipment(ServerPlayer player, List<EquipmentSlot> slots) {
        for (EquipmentSlot slot : slots) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    private static String encodeStack(ItemStack stack, HolderLookup.Provider registries) {
        // Empty stacks are stored as "", which decodeStack maps back to ItemStack.EMPTY.
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        // Encodes with registry-aware NBT ops and throws if encoding fails. toString gives the
        // text form that decodeStack parses.
        return ItemStack.CODEC
                .encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
                .getOrThrow()
                .toString();
    }

    private static ItemStack decodeStack(String serialized, HolderLookup.Provider registries) throws Exception {
        // Whitespace-only strings also count as empty slots.
        if (serialized == null || serialized.isBlank()) {
            return ItemStack.EMPTY;
        }

        // Throws on malformed text or on a compound the item codec rejects.
        return ItemStack.CODEC
                .parse(registries.createSerializationContext(NbtOps.INSTANCE), TagParser.parseCompoundFully(serialized))
                .getOrThrow();
    }

    private static AccessoryStateSupport.StackCodec codec(HolderLookup.Provider registries) {
        // Connects AccessoryStateSupport's untyped stack interface to the helpers here, bound to
        // one registry provider. encode casts its argument to ItemStack.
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

    private static void setExperience(ServerPlayer player, int total, int level, float progress) {
        player.totalExperience = total;
        player.experienceLevel = level;
        player.experienceProgress = progress;
        // The three fields are written as given and not checked against each other. The packet
        // then updates the client's experience display; its argument order is progress, total,
        // level.
        player.connection.send(new ClientboundSetExperiencePacket(progress, total, level));
    }

    private static void synchronizeInventory(ServerPlayer player) {
        // Both the open container menu and the player's inventory menu resend any changed slots.
        player.containerMenu.broadcastChanges();
        player.inventoryMenu.broadcastChanges();
    }

    // Strips any number of leading slashes, trimming whitespace after each.
    private static String normalizeCommand(String command) {
        String normalized = command == null ? "" : command.trim();
        // For example, "  / /say hi " loses both slashes and the surrounding spaces, leaving "say
        // hi".
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized;
    }
}
