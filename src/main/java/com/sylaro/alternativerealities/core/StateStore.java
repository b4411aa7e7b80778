/*
 * Persists per-player state to one file by converting between the in-memory WorldState, with its
 * InventorySnapshot records, and the serializable AlternativeRealities classes. load turns a
 * SaveBlob back into three maps: snapshots by player and group, pending swaps by player, and
 * visited groups. save builds those three maps from the state's views and writes them as one new
 * SaveBlob. toPersisted and fromPersisted convert single snapshots field by field for both
 * directions.
 */
package com.sylaro.alternativerealities.core;

import com.sylaro.alternativerealities.AlternativeRealities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads and writes the world state as one serialized AlternativeRealities.SaveBlob.
 */
final class StateStore {
    /**
     * Target file; save creates its parent directories.
     */
    private final Path file;

    StateStore(Path file) {
        this.file = file;
    }

    /**
     * A missing file gives an empty state. A file that cannot be read back throws.
     */
    WorldState load() throws IOException {
        // With no file yet, as on a first start, load gives an empty WorldState instead of an
        // error.
        if (!Files.exists(file)) {
            return new WorldState();
        }
        AlternativeRealities.SaveBlob blob;
        // Exactly one object is read; I/O errors from opening or reading pass through unchanged.
        try (ObjectInputStream input = new ObjectInputStream(Files.newInputStream(file))) {
            blob = (AlternativeRealities.SaveBlob) input.readObject();
        } catch (ClassNotFoundException | ClassCastException exception) {
            throw new IOException("Unreadable world state in " + file, exception);
        }
        // Linked maps keep players and groups in the order the blob stored them.
        Map<UUID, Map<String, InventorySnapshot>> snapshots = new LinkedHashMap<>();
        blob.saved.forEach((player, groups) -> {
            Map<String, InventorySnapshot> restored = new LinkedHashMap<>();
            groups.forEach((group, snapshot) -> restored.put(group, fromPersisted(snapshot)));
            snapshots.put(player, restored);
        });
        Map<UUID, PendingSwap> pending = new LinkedHashMap<>();
        blob.pending.forEach((player, swap) ->
                pending.put(player, new PendingSwap(swap.fromGroup, swap.toGroup, fromPersisted(swap.backup))));
        // The visited sets from the blob are passed on as read.
        return WorldState.from(snapshots, pending, blob.visited);
    }

    void save(WorldState state) throws IOException {
        Map<UUID, Map<String, AlternativeRealities.PersistedSnapshot>> saved = new LinkedHashMap<>();
        state.snapshotsView().forEach((player, groups) -> {
            Map<String, AlternativeRealities.PersistedSnapshot> persisted = new LinkedHashMap<>();
            groups.forEach((group, snapshot) -> persisted.put(group, toPersisted(snapshot)));
            saved.put(player, persisted);
        });
        Map<UUID, AlternativeRealities.PendingSwap> pending = new LinkedHashMap<>();
        state.pendingSwapsView().forEach((player, swap) -> pending.put(player,
                new AlternativeRealities.PendingSwap(swap.fromGroup(), swap.toGroup(), toPersisted(swap.backup()))));
        Map<UUID, Set<String>> visited = new LinkedHashMap<>();
        // Each visited set is copied into a new LinkedHashSet that keeps its order.
        state.visitedGroupsView().forEach((player, groups) -> visited.put(player, new LinkedHashSet<>(groups)));
        // Needed so the first save into a new world/data folder succeeds.
        Files.createDirectories(file.getParent());
        // Files.newOutputStream truncates an existing file, so each save replaces the whole
        // previous state.
        try (ObjectOutputStream output = new ObjectOutputStream(Files.newOutputStream(file))) {
            output.writeObject(new AlternativeRealities.SaveBlob(saved, pending, visited));
        }
    }

    /**
     * Every list and the accessory map are copied into new ArrayList and LinkedHashMap instances
     * held by the persisted record.
     */
    private static AlternativeRealities.PersistedSnapshot toPersisted(InventorySnapshot snapshot) {
        Map<String, List<String>> curios = new LinkedHashMap<>();
        snapshot.accessories().forEach((slot, stacks) -> curios.put(slot, new ArrayList<>(stacks)));
        return new AlternativeRealities.PersistedSnapshot(
                new ArrayList<>(snapshot.items()),
                new ArrayList<>(snapshot.armor()),
                new ArrayList<>(snapshot.offhand()),
                new ArrayList<>(snapshot.enderChest()),
                curios,
                snapshot.totalExperience(),
                snapshot.experienceLevel(),
                snapshot.experienceProgress());
    }

    /**
     * Fields map in order: ender to the ender chest, curios to accessories, and xpTotal, xpLevel,
     * xpProgress to the three experience values.
     */
    private static InventorySnapshot fromPersisted(AlternativeRealities.PersistedSnapshot snapshot) {
        return new InventorySnapshot(snapshot.items, snapshot.armor, snapshot.offhand, snapshot.ender,
                snapshot.curios, snapshot.xpTotal, snapshot.xpLevel, snapshot.xpProgress);
    }
}
