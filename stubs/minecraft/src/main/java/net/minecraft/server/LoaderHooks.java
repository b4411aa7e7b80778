// Stand-in server: what it tells the loader stand-in, which turns each call into its own events.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public interface LoaderHooks {
    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    void serverStarted(MinecraftServer server);

    void playerJoined(ServerPlayer player);

    /** Asked before an entity changes level; false keeps it where it is. */
    boolean entityTravels(Entity entity, ResourceKey<Level> destination);

    void playerChangedLevel(ServerPlayer player, ServerLevel from, ServerLevel to);

    void playerCloned(ServerPlayer original, ServerPlayer replacement, boolean death);

    void playerRespawned(ServerPlayer original, ServerPlayer replacement);

    void playerLeft(ServerPlayer player);

    void serverStopping(MinecraftServer server);

    void serverStopped(MinecraftServer server);
}
