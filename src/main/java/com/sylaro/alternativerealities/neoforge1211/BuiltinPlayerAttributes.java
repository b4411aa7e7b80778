/*
 * Builds the map of player-attribute handlers, each of which turns one part of a server player's
 * state into a string, writes it back from that string, or resets it to a default. Fire uses
 * FireStateHandler with a getter and a setter of remaining fire ticks, while health, hunger and
 * status effects are anonymous handlers. The health and hunger restore and reset paths end in
 * syncHealth, so the client gets the new values. Each handler casts its Object player to
 * ServerPlayer, so any other argument fails with ClassCastException.
 */
package com.sylaro.alternativerealities.neoforge1211;

import com.sylaro.alternativerealities.api.PlayerAttributeHandler;
import com.sylaro.alternativerealities.core.FireStateHandler;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

final class BuiltinPlayerAttributes {
    /**
     * Static holder only, so it is never instantiated.
     */
    private BuiltinPlayerAttributes() {
    }

    /**
     * Each call creates new handler instances, and Map.of returns an unmodifiable map keyed by
     * namespaced ids.
     */
    static Map<String, PlayerAttributeHandler> handlers() {
        FireStateHandler fire = new FireStateHandler(
                player -> ((ServerPlayer) player).getRemainingFireTicks(),
                (player, ticks) -> {
                    ServerPlayer serverPlayer = (ServerPlayer) player;
                    serverPlayer.setRemainingFireTicks(ticks);
                    // Keeps the visible burning flag in step with the tick count, so zero or
                    // negative ticks clear it.
                    serverPlayer.setSharedFlagOnFire(ticks > 0);
                }
        );
        return Map.of(
                "alternative_realities:fire", fire,
                "alternative_realities:health", new PlayerAttributeHandler() {
                    @Override
                    public String capture(Object player) {
                        ServerPlayer serverPlayer = (ServerPlayer) player;
                        // Saved as "health,absorption" in Float's string form, for example
                        // "18.5,4.0".
                        return serverPlayer.getHealth() + "," + serverPlayer.getAbsorptionAmount();
                    }

                    @Override
                    public void restore(Object player, String serialized) {
                        ServerPlayer serverPlayer = (ServerPlayer) player;
                        // The -1 limit keeps trailing empty fields, so "18.5," splits into two
                        // parts and then fails in parseFloat, not in the length check.
                        String[] parts = serialized.split(",", -1);
                        if (parts.length != 2) throw new IllegalArgumentException("Invalid saved health");
                        float health = Float.parseFloat(parts[0]);
                        float absorption = Float.parseFloat(parts[1]);
                        // Rejects NaN, infinities, zero or negative health, and negative
                        // absorption before anything on the player changes.
                        if (!Float.isFinite(health) || !Float.isFinite(absorption) || health <= 0.0F || absorption < 0.0F)
                            throw new IllegalArgumentException("Invalid saved health");
                        // Clamped to the current maximum, so a saved 30 with a maximum of 20
                        // restores 20. Absorption is not clamped.
                        serverPlayer.setHealth(Math.min(health, serverPlayer.getMaxHealth()));
                        serverPlayer.setAbsorptionAmount(absorption);
                        // Sends the updated health to the client after both values are set.
                        syncHealth(serverPlayer);
                    }

                    @Override
                    public void reset(Object player) {
                        ServerPlayer serverPlayer = (ServerPlayer) player;
                        // Full health and no absorption.
                        serverPlayer.setHealth(serverPlayer.getMaxHealth());
                        serverPlayer.setAbsorptionAmount(0.0F);
                        syncHealth(serverPlayer);
                    }
                },
                "alternative_realities:hunger", new PlayerAttributeHandler() {
                    @Override
                    public String capture(Object player) {
                        ServerPlayer serverPlayer = (ServerPlayer) player;
                        // Food data is written without registry context, and DISCARDING drops any
                        // reported problems. The result is the compound's text form, which restore
                        // parses back with TagParser.
                        TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
                        serverPlayer.getFoodData().addAdditionalSaveData(output);
                        return output.buildResult().toString();
                    }

                    @Override
                    public void restore(Object player, String serialized) throws Exception {
                        ServerPlayer serverPlayer = (ServerPlayer) player;
                        // Throws on text that does not parse as one complete compound.
                        CompoundTag compound = TagParser.parseCompoundFully(serialized);
                        serverPlayer.getFoodData().readAdditionalSaveData(
                                TagValueInput.create(ProblemReporter.DISCARDING, serverPlayer.level().registryAccess(), compound));
                        // The health packet also carries food level and saturation, which is why a
                        // hunger restore sends it.
                        syncHealth(serverPlayer);
                    }

                    @Override
                    public void reset(Object player) throws Exception {
                        // Resets through the same parse path as restore, using a fixed state of 20
                        // food, 5.0 saturation, zero exhaustion and a zero tick timer.
                        restore(player, "{foodLevel:20,foodTickTimer:0,foodSaturationLevel:5.0f,foodExhaustionLevel:0.0f}");
                    }
                },
                "alternative_realities:status_effects", new PlayerAttributeHandler() {
                    @Override
                    public String capture(Object player) {
                        ServerPlayer serverPlayer = (ServerPlayer) player;
                        // Needs registry context because the effect codec encodes references to
                        // registered effects.
                        TagValueOutput output = TagValueOutput.createWithContext(
                                ProblemReporter.DISCARDING, serverPlayer.level().registryAccess());
                        // Stores a copy of the active effects as a list under the "effects" key.
                        output.store("effects", MobEffectInstance.CODEC.listOf(), List.copyOf(serverPlayer.getActiveEffects()));
                        return output.buildResult().toString();
                    }

                    @Override
                    public void restore(Object player, String serialized) throws Exception {
                        ServerPlayer serverPlayer = (ServerPlayer) player;
                        CompoundTag compound = TagParser.parseCompoundFully(serialized);
                        List<MobEffectInstance> effects = TagValueInput.create(
                                        ProblemReporter.DISCARDING, serverPlayer.level().registryAccess(), compound)
                                .read("effects", MobEffectInstance.CODEC.listOf())
                                .orElseThrow();
                        // Clearing first makes the result exactly the saved set, with no merge
                        // into existing effects.
                        serverPlayer.removeAllEffects();
                        effects.forEach(serverPlayer::addEffect);
                    }

                    @Override
                    public void reset(Object player) {
                        ((ServerPlayer) player).removeAllEffects();
                    }
                }
        );
    }

    private static void syncHealth(ServerPlayer player) {
        player.connection.send(new ClientboundSetHealthPacket(
                player.getHealth(),
                player.getFoodData().getFoodLevel(),
                player.getFoodData().getSaturationLevel()));
    }
}
