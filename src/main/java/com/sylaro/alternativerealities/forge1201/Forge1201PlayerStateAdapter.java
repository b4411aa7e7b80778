/*
 * Reads and writes the state of Forge server players for the core PlayerStateAdapter: identity,
 * dimension, main inventory, armor, offhand, an optional ender chest, accessories and optional
 * experience, plus running commands as the player. Each item stack travels as the string form of
 * its NBT compound, and empty slots become blank strings that decode back to the empty stack.
 * codec() hands the same encode/decode pair to AccessoryStateSupport. apply and clear change
 * server state and then resync the client through the experience packet and synchronizeInventory.
 * Every public method rejects objects that are not ServerPlayer with IllegalArgumentException.
 */
package com.sylaro.alternativerealities.forge1201;

import com.sylaro.alternativerealities.core.AccessoryStateSupport;
import com.sylaro.alternativerealities.core.InventorySnapshot;
import com.sylaro.alternativerealities.core.PlayerStateAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Has no fields; each call works only on the player passed in, so one instance can serve all
 * players.
 */
public final class Forge1201PlayerStateAdapter implements PlayerStateAdapter {
    @Override
    public UUID playerId(Object player) {
        return requirePlayer(player).m_20148_();
    }

    @Override
    public String playerName(Object player) {
        return requirePlayer(player).m_36316_().getName();
    }

    @Override
    public String dimensionId(Object player) {
        return requirePlayer(player).m_9236_().m_46472_().m_135782_().toString();
    }

    @Override
    public InventorySnapshot capture(Object player, boolean includeEnderChest, boolean includeExperience) throws Exception {
        ServerPlayer serverPlayer = requirePlayer(player);
        Inventory inventory = serverPlayer.m_150109_();
        Map<String, List<String>> accessories = AccessoryStateSupport.capture(serverPlayer, codec());
        return new InventorySnapshot(
                encodeList(inventory.f_35974_),
                encodeList(inventory.f_35975_),
                encodeList(inventory.f_35976_),
                includeEnderChest ? encodeContainer(serverPlayer.m_36327_()) : List.of(),
                accessories,
                includeExperience ? serverPlayer.f_36079_ : 0,
                includeExperience ? serverPlayer.f_36078_ : 0,
                includeExperience ? serverPlayer.f_36080_ : 0.0f
        );
    }

    @Override
    public void apply(Object player, InventorySnapshot snapshot, boolean includeEnderChest, boolean includeExperience)
            throws Exception {
        ServerPlayer serverPlayer = requirePlayer(player);
        Inventory inventory = serverPlayer.m_150109_();
        // Restores by index against the live list's size: extra snapshot entries are dropped, and
        // missing ones empty the slot. A four-slot armor list restored from two strings leaves the
        // last two slots empty.
        replaceList(inventory.f_35974_, snapshot.items());
        replaceList(inventory.f_35975_, snapshot.armor());
        replaceList(inventory.f_35976_, snapshot.offhand());
        // With includeEnderChest false the ender chest is left untouched, not cleared.
        if (includeEnderChest) {
            replaceContainer(serverPlayer.m_36327_(), snapshot.enderChest());
        }
        AccessoryStateSupport.apply(serverPlayer, snapshot.accessories(), codec());
        if (includeExperience) {
            setExperience(
                    serverPlayer,
                    snapshot.totalExperience(),
                    snapshot.experienceLevel(),
                    snapshot.experienceProgress()
            );
        }
        // Runs once after every write so the client gets the final state.
        synchronizeInventory(serverPlayer);
    }

    @Override
    public void clear(Object player, boolean includeEnderChest, boolean includeExperience) throws Exception {
        ServerPlayer serverPlayer = requirePlayer(player);
        Inventory inventory = serverPlayer.m_150109_();
        clearList(inventory.f_35974_);
        clearList(inventory.f_35975_);
        clearList(inventory.f_35976_);
        if (includeEnderChest) {
            // The ender chest is emptied and then flagged by the same call replaceContainer makes
            // at its end.
            serverPlayer.m_36327_().m_6211_();
            serverPlayer.m_36327_().m_6596_();
        }
        // Applying an empty accessory map is how accessories are cleared.
        AccessoryStateSupport.apply(serverPlayer, Map.of(), codec());
        if (includeExperience) {
            setExperience(serverPlayer, 0, 0, 0.0f);
        }
        synchronizeInventory(serverPlayer);
    }

    @Override
    public void executeCommand(Object player, String command, boolean operatorPermission) {
        ServerPlayer serverPlayer = requirePlayer(player);
        String normalized = normalizeCommand(command);
        // Blank or slash-only input is ignored silently.
        if (normalized.isEmpty()) {
            return;
        }
        CommandSourceStack source = serverPlayer.m_20203_();
        if (operatorPermission) {
            // With operatorPermission the player's source is swapped for one derived with level 4,
            // so the player's own level does not limit the command.
            source = source.m_81325_(4);
        }
        // A player not attached to a server throws NullPointerException carrying this message.
        MinecraftServer server = Objects.requireNonNull(serverPlayer.m_20194_(), "Player is not attached to a server");
        server.m_129892_().m_230957_(source, normalized);
    }

    private static ServerPlayer requirePlayer(Object player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return serverPlayer;
        }
        throw new IllegalArgumentException("Expected ServerPlayer");
    }

    /**
     * Empty slots are kept as entries so every index lines up with its slot on restore.
     */
    private static List<String> encodeList(List<ItemStack> stacks) {
        List<String> result = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            result.add(encodeStack(stack));
        }
        return result;
    }

    private static List<String> encodeContainer(Container container) {
        List<String> result = new ArrayList<>(container.m_6643_());
        for (int i = 0; i < container.m_6643_(); i++) {
            result.add(encodeStack(container.m_8020_(i)));
        }
        return result;
    }

    private static void replaceList(NonNullList<ItemStack> destination, List<String> source) throws Exception {
        for (int i = 0; i < destination.size(); i++) {
            // A decode failure propagates at once, so slots before it are already replaced when
            // apply aborts.
            destination.set(i, i < source.size() ? decodeStack(source.get(i)) : ItemStack.f_41583_);
        }
    }

    private static void replaceContainer(Container destination, List<String> source) throws Exception {
        for (int i = 0; i < destination.m_6643_(); i++) {
            destination.m_6836_(i, i < source.size() ? decodeStack(source.get(i)) : ItemStack.f_41583_);
        }
        // The container is flagged once, after all slots are written.
        destination.m_6596_();
    }

    private static void clearList(NonNullList<ItemStack> stacks) {
        for (int i = 0; i < stacks.size(); i++) {
            stacks.set(i, ItemStack.f_41583_);
        }
    }

    private static String encodeStack(ItemStack stack) {
        // Null and empty stacks both become "".
        if (stack == null || stack.m_41619_()) {
            return "";
        }
        return stack.m_41739_(new CompoundTag()).toString();
    }

    private static ItemStack decodeStack(String serialized) throws Exception {
        if (serialized == null || serialized.isBlank()) {
            return ItemStack.f_41583_;
        }
        // Malformed text makes the parser throw, and the exception reaches the caller.
        return ItemStack.m_41712_(TagParser.m_129359_(serialized));
    }

    private static AccessoryStateSupport.StackCodec codec() {
        // A new codec is made on each call; encode casts to ItemStack, so any other object raises
        // ClassCastException.
        return new AccessoryStateSupport.StackCodec() {
            @Override
            public String encode(Object stack) {
                return encodeStack((ItemStack) stack);
            }

            @Override
            public Object decode(String serialized) throws Exception {
                return decodeStack(serialized);
            }

            @Override
            public Object empty() {
                return ItemStack.f_41583_;
            }
        };
    }

    private static void setExperience(ServerPlayer player, int total, int level, float progress) {
        player.f_36079_ = total;
        player.f_36078_ = level;
        player.f_36080_ = progress;
        // The server fields are set first, then the same values are sent to the client's
        // experience bar; the packet takes progress, total and level in that order.
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(progress, total, level));
    }

    private static void synchronizeInventory(ServerPlayer player) {
        // Both menus are refreshed because slots were written directly into the inventory lists.
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
    }

    private static String normalizeCommand(String command) {
        String normalized = command == null ? "" : command.trim();
        // Removes any number of leading slashes with spaces around them, so "  / /say hi " becomes
        // "say hi", and null becomes "".
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized;
    }
}
