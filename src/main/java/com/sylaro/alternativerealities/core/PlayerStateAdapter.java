/*
 * Bridge the service uses to read a player's id, name and dimension, capture, apply or clear its
 * state, and run commands. Players are passed as Object, and every method may throw; the service
 * catches and logs those failures.
 */
package com.sylaro.alternativerealities.core;

import com.sylaro.alternativerealities.api.PlayerAttributeHandler;

import java.util.Map;
import java.util.UUID;

public interface PlayerStateAdapter {
    UUID playerId(Object player) throws Exception;

    String playerName(Object player) throws Exception;

    String dimensionId(Object player) throws Exception;

    /**
     * The service passes its localizeEnderChest and groupSpecificExperience settings here, except
     * around death and respawn, where it passes false for one or both.
     */
    InventorySnapshot capture(
        Object player,
        boolean localizeEnderChest,
        boolean groupSpecificExperience
    ) throws Exception;

    void apply(
        Object player,
        InventorySnapshot snapshot,
        boolean localizeEnderChest,
        boolean groupSpecificExperience
    ) throws Exception;

    void clear(
        Object player,
        boolean localizeEnderChest,
        boolean groupSpecificExperience
    ) throws Exception;

    void executeCommand(
        Object player,
        String command,
        boolean vanillaOperatorPermission
    ) throws Exception;

    /**
     * Extra per-group player attributes, keyed by attribute id. None unless an adapter offers
     * some; nothing in this version captures them.
     */
    default Map<String, PlayerAttributeHandler> playerAttributeHandlers() {
        return Map.of();
    }
}
