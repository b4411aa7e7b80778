/*
 * Keeps per-player state in memory: inventory snapshots keyed by group, at most one pending swap,
 * and the set of groups visited. Every map is keyed by player UUID, and the inner containers are
 * created lazily on first write. Writers store values into the live maps. The view methods hand
 * out immutable copies, so callers can read without touching internal state. from() rebuilds an
 * instance by replaying the same put and mark methods, so loaded data follows the same rules as
 * live writes.
 */
package com.sylaro.alternativerealities.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WorldState {
    /**
     * The outer key is the player and the inner key is the group name; a player's inner map exists
     * only after their first putSnapshot.
     */
    private final Map<UUID, Map<String, InventorySnapshot>> snapshots = new LinkedHashMap<>();
    private final Map<UUID, PendingSwap> pendingSwaps = new LinkedHashMap<>();
    private final Map<UUID, Set<String>> visitedGroups = new LinkedHashMap<>();

    /**
     * Returns null both when the player has no snapshots at all and when that group is missing;
     * callers cannot tell the two apart.
     */
    public InventorySnapshot snapshot(UUID playerId, String group) {
        var playerSnapshots = snapshots.get(playerId);
        return playerSnapshots == null ? null : playerSnapshots.get(group);
    }

    public void putSnapshot(
        UUID playerId,
        String group,
        InventorySnapshot snapshot
    ) {
        // Stores the result of snapshot.copy() rather than the caller's object; a snapshot already
        // stored for the same group is replaced.
        snapshots
            .computeIfAbsent(playerId, ignored -> new LinkedHashMap<>())
            .put(group, snapshot.copy());
    }

    /**
     * Returns a fixed copy of the group names that later puts do not change; an unknown player
     * gives an empty set.
     */
    public Set<String> savedGroups(UUID playerId) {
        var playerSnapshots = snapshots.get(playerId);
        return playerSnapshots == null ? Set.of() : Set.copyOf(playerSnapshots.keySet());
    }

    public PendingSwap pendingSwap(UUID playerId) {
        return pendingSwaps.get(playerId);
    }

    public void putPendingSwap(UUID playerId, PendingSwap swap) {
        pendingSwaps.put(playerId, swap);
    }

    /**
     * Returns the removed swap, or null if none was pending, so a caller can take and act on it in
     * one step.
     */
    public PendingSwap removePendingSwap(UUID playerId) {
        return pendingSwaps.remove(playerId);
    }

    /**
     * A player with no entry is treated as having an empty set, so the result is false.
     */
    public boolean hasVisited(UUID playerId, String group) {
        return visitedGroups.getOrDefault(playerId, Set.of()).contains(group);
    }

    public void markVisited(UUID playerId, String group) {
        visitedGroups.computeIfAbsent(playerId, ignored -> new LinkedHashSet<>()).add(group);
    }

    public Set<String> visitedGroups(UUID playerId) {
        return Set.copyOf(visitedGroups.getOrDefault(playerId, Set.of()));
    }

    /**
     * Clears only the visited groups; the player's snapshots and pending swap are kept.
     */
    public void resetVisited(UUID playerId) {
        visitedGroups.remove(playerId);
    }

    /**
     * Copies both levels, so neither the outer map nor any inner group map can be changed through
     * the result. Map.copyOf does not keep the LinkedHashMap insertion order.
     */
    public Map<UUID, Map<String, InventorySnapshot>> snapshotsView() {
        var copy = new LinkedHashMap<UUID, Map<String, InventorySnapshot>>();
        snapshots.forEach((player, groups) -> copy.put(player, Map.copyOf(groups)));
        return Map.copyOf(copy);
    }

    public Map<UUID, PendingSwap> pendingSwapsView() {
        return Map.copyOf(pendingSwaps);
    }

    public Map<UUID, Set<String>> visitedGroupsView() {
        var copy = new LinkedHashMap<UUID, Set<String>>();
        visitedGroups.forEach((player, groups) -> copy.put(player, Set.copyOf(groups)));
        return Map.copyOf(copy);
    }

    /**
     * Each snapshot passes through putSnapshot and is copied again, and visited entries are
     * accepted as any Collection but collapse into sets. For example, a list ["a", "a"] becomes
     * {a}.
     */
    public static WorldState from(
        Map<UUID, Map<String, InventorySnapshot>> snapshots,
        Map<UUID, PendingSwap> pending,
        Map<UUID, ? extends Collection<String>> visited
    ) {
        var state = new WorldState();
        snapshots.forEach((player, groups) -> groups.forEach(
            (group, snapshot) -> state.putSnapshot(player, group, snapshot)
        ));
        pending.forEach(state::putPendingSwap);
        visited.forEach((player, groups) -> groups.forEach(group -> state.markVisited(player, group)));
        return state;
    }
}
