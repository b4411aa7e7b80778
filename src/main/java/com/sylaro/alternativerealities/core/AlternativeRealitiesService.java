/*
 * Keeps each player's inventory, ender chest and experience separate per dimension group, swapping
 * stored snapshots in and out as players log in, change dimension, die and respawn, and answering
 * /altreal commands. start loads the TOML config and the world-save WorldState, and player hooks
 * do nothing until it succeeds. Player events go through PlayerStateAdapter to capture, apply or
 * clear live state, then call persist to write WorldState. The deadPlayers, deathGroups and
 * restoringPlayers collections span a death: playerCloned fills them, playerRespawned empties
 * them, and logout, bulk save and dimension changes skip those players in between. Public mutating
 * methods are synchronized on the instance, so these collections and the state are not changed
 * concurrently through them.
 */
package com.sylaro.alternativerealities.core;

import com.sylaro.alternativerealities.api.AlternativeRealitiesApi;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Loader-independent runtime orchestration for Alternative Realities.
 */
public final class AlternativeRealitiesService {
    /**
     * Resolved under worldRoot/data by start, so the state file lives inside the world save.
     */
    public static final String SAVE_FILE_NAME = "alternative_realities.dat";
    public static final String SKYBLOCK_DIMENSION_ID = "alternative_realities:skyblock_testing";

    private final PlayerStateAdapter adapter;
    private final DiagnosticSink diagnostics;
    /**
     * Players between a death clone and their respawn; logout, bulk saves and dimension changes
     * skip them so the death baseline recorded in playerCloned is not overwritten.
     */
    private final Set<UUID> deadPlayers = new LinkedHashSet<>();
    /**
     * Players whose state is being rebuilt inside playerRespawned; added before apply or load and
     * removed in a finally block, so a failure cannot leave a player skipped for good.
     */
    private final Set<UUID> restoringPlayers = new LinkedHashSet<>();
    /**
     * Group the player died in, keyed by UUID; playerRespawned compares it with the group of the
     * respawn dimension.
     */
    private final Map<UUID, String> deathGroups = new LinkedHashMap<>();
    /**
     * Seeded by start and grown on login and dimension change, so later config loads and group
     * commands see dimensions that appear after startup.
     */
    private final Set<String> knownDimensions = new LinkedHashSet<>();
    /**
     * Dimensions handed to start as needing their own group; each suggests a group named after its
     * own id.
     */
    private final Set<String> taggedSeparateDimensions = new LinkedHashSet<>();

    /**
     * configStore and stateStore stay null until start reaches them, which turns reloadConfig,
     * persist and the config setters into no-ops before then.
     */
    private TomlConfigStore configStore;
    private StateStore stateStore;
    /**
     * Starts at defaults so shouldBlockTravel has a policy even before start.
     */
    private AlternativeRealitiesConfig config = AlternativeRealitiesConfig.defaults();
    private WorldState state = new WorldState();
    private boolean started;

    public AlternativeRealitiesService(PlayerStateAdapter adapter, DiagnosticSink diagnostics) {
        this.adapter = adapter;
        this.diagnostics = diagnostics;
    }

    public synchronized void start(Path configDirectory, Path worldRoot, Collection<String> loadedDimensions) {
        start(configDirectory, worldRoot, loadedDimensions, List.of());
    }

    public synchronized void start(
        Path configDirectory,
        Path worldRoot,
        Collection<String> loadedDimensions,
        Collection<String> separateGroupDimensions
    ) {
        // Any exception anywhere in the sequence leaves started false, so player hooks stay inert;
        // the transient death and restore tracking is cleared only after config and state have
        // loaded.
        try {
            knownDimensions.clear();
            if (loadedDimensions != null) {
                knownDimensions.addAll(loadedDimensions);
            }
            taggedSeparateDimensions.clear();
            if (separateGroupDimensions != null) {
                // Null and blank ids are dropped so they never become suggested group keys.
                separateGroupDimensions.stream()
                    .filter(id -> id != null && !id.isBlank())
                    .forEach(taggedSeparateDimensions::add);
            }
            configStore = new TomlConfigStore(configDirectory);
            // The same two arguments are passed on every later load, so a reload sees the same
            // dimensions and suggestions as startup.
            config = configStore.load(knownDimensions, suggestedDimensionGroups());
            stateStore = new StateStore(worldRoot.resolve("data").resolve(SAVE_FILE_NAME));
            state = stateStore.load();
            deadPlayers.clear();
            restoringPlayers.clear();
            deathGroups.clear();
            started = true;
        } catch (Exception exception) {
            started = false;
            diagnostics.log("Could not start the mod runtime", exception);
        }
    }

    /**
     * A stop before a successful start is a no-op; otherwise the state is written once before
     * everything is cleared. configStore and stateStore are kept, so reloadConfig still works
     * after stop.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        persist();
        started = false;
        state = new WorldState();
        knownDimensions.clear();
        taggedSeparateDimensions.clear();
        deadPlayers.clear();
        restoringPlayers.clear();
        deathGroups.clear();
    }

    /**
     * Gated only on configStore, not on started. On IOException the failure is logged, false is
     * returned and the previous config stays live.
     */
    public synchronized boolean reloadConfig() {
        if (configStore == null) {
            return false;
        }
        try {
            config = configStore.load(knownDimensions, suggestedDimensionGroups());
            return true;
        } catch (IOException exception) {
            diagnostics.log("Could not reload configuration", exception);
            return false;
        }
    }

    public synchronized List<String> loadedDimensionIds() {
        return knownDimensions.stream().sorted().toList();
    }

    /**
     * Union of "normal", every group named in dimension mappings and every group with entry
     * commands, minus "default", sorted. Example: mappings {a -> normal, b -> sky} with commands
     * for {default, sky} give [normal, sky]; the set drops the duplicate sky.
     */
    public synchronized List<String> configuredGroupIds() {
        Set<String> groups = new LinkedHashSet<>();
        groups.add("normal");
        groups.addAll(config.dimensionGroups().values());
        groups.addAll(config.entryCommands().keySet());
        return groups.stream()
            .filter(group -> !group.equals("default"))
            .sorted()
            .toList();
    }

    public List<String> runtimeConfigOptionNames() {
        return RuntimeConfigOption.commandNames();
    }

    public synchronized List<String> listDimensionGroups() {
        if (!started) {
            return runtimeUnavailable();
        }
        List<String> messages = new ArrayList<>();
        messages.add("Loaded dimension groups:");
        // Only dimensions known this session are listed, so config entries for dimensions not
        // loaded now are hidden.
        config.dimensionGroups().entrySet().stream()
            .filter(entry -> knownDimensions.contains(entry.getKey()))
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> messages.add(entry.getKey() + " -> " + entry.getValue()));
        return List.copyOf(messages);
    }

    public synchronized List<String> setDimensionGroup(String dimensionId, String groupId) {
        if (!started || configStore == null) {
            return runtimeUnavailable();
        }
        // Inputs are trimmed and null becomes empty, so a null dimension fails the lookup below
        // with an empty name in the message.
        String dimension = dimensionId == null ? "" : dimensionId.trim();
        String group = groupId == null ? "" : groupId.trim();
        if (!knownDimensions.contains(dimension)) {
            return List.of("Unknown loaded dimension: " + dimension);
        }
        // Rejects a blank group and any ISO control character such as a newline or tab.
        if (group.isEmpty() || group.chars().anyMatch(Character::isISOControl)) {
            return List.of("Group names must be non-empty and cannot contain control characters.");
        }
        try {
            // Works on a copy so the live config is untouched until the save succeeds; put
            // replaces any existing mapping for the dimension.
            Map<String, String> groups = new LinkedHashMap<>(config.dimensionGroups());
            groups.put(dimension, group);
            AlternativeRealitiesConfig updated = config.withDimensionGroups(groups);
            // Persist the complete change before replacing the live policy. A write failure then
            // cannot make the current session believe a different configuration is effective.
            configStore.saveDimensionConfiguration(updated);
            config = updated;
            return List.of("Assigned " + dimension + " to group " + group + ".");
        } catch (IOException exception) {
            diagnostics.log("Could not update dimension group " + dimension, exception);
            return List.of("Could not update the dimension group. Check the server log.");
        }
    }

    public synchronized List<String> resetDimensionGroup(String dimensionId) {
        if (!started || configStore == null) {
            return runtimeUnavailable();
        }
        String dimension = dimensionId == null ? "" : dimensionId.trim();
        if (!knownDimensions.contains(dimension)) {
            return List.of("Unknown loaded dimension: " + dimension);
        }
        // Uses the tagged or API-registered suggestion, else "normal", and then reuses
        // setDimensionGroup for validation and saving. API registrations win over tags for the
        // same id because suggestedDimensionGroups adds them second.
        String suggested = suggestedDimensionGroups().getOrDefault(
            dimension,
            "normal"
        );
        return setDimensionGroup(dimension, suggested);
    }

    public synchronized List<String> listRuntimeConfig() {
        if (!started) {
            return runtimeUnavailable();
        }
        List<String> messages = new ArrayList<>();
        messages.add("Runtime configuration:");
        // One line per option, in enum order, showing its value in the live config.
        for (RuntimeConfigOption option : RuntimeConfigOption.values()) {
            messages.add(option.commandName() + " = " + option.value(config));
        }
        return List.copyOf(messages);
    }

    public synchronized List<String> getRuntimeConfig(String optionName) {
        if (!started) {
            return runtimeUnavailable();
        }
        // Unknown names are echoed back exactly as given, without trimming or case change.
        return RuntimeConfigOption.find(optionName)
            .<List<String>>map(option -> List.of(option.commandName() + " = " + option.value(config)))
            .orElseGet(() -> List.of("Unknown config option: " + optionName));
    }

    public synchronized List<String> setRuntimeConfig(String optionName, boolean value) {
        if (!started || configStore == null) {
            return runtimeUnavailable();
        }
        RuntimeConfigOption option = RuntimeConfigOption.find(optionName).orElse(null);
        if (option == null) {
            return List.of("Unknown config option: " + optionName);
        }
        try {
            configStore.setBooleanOption(option, value);
            // Reparse the written file so the in-memory config reflects the durable result.
            config = configStore.load(knownDimensions, suggestedDimensionGroups());
            // The reported value is read from the reloaded config, so it shows what the file holds
            // after the write.
            return List.of("Set " + option.commandName() + " = " + option.value(config) + ".");
        } catch (IOException exception) {
            diagnostics.log("Could not update config option " + option.commandName(), exception);
            return List.of("Could not update the config option. Check the server log.");
        }
    }

    public synchronized void playerLogin(Object player) {
        if (!started || player == null) {
            return;
        }
        // Order matters: the config is refreshed first so grouping uses current overrides, and the
        // pending-swap flag is read before recoverPendingSwap removes the entry.
        try {
            refreshConfigWithoutRegistryWrite();
            UUID playerId = adapter.playerId(player);
            boolean interruptedSwap = state.pendingSwap(playerId) != null;
            recoverPendingSwap(playerId);
            String dimension = adapter.dimensionId(player);
            knownDimensions.add(dimension);
            String group = config.groupFor(dimension);
            // Example: a player moved from normal to sky and the process stopped after the pending
            // swap was written but before loadGroup finished; on login the normal backup is put
            // back under normal, and sky's stored snapshot is applied (or the player cleared if
            // sky has none), replacing whatever live inventory was left.
            if (interruptedSwap) {
                // After an interrupted swap, load the current group's stored state instead of
                // keeping the live inventory.
                loadGroup(player, group);
            } else {
                // Without an interrupted swap the live inventory is treated as current and saved
                // into the group.
                synchronizeCurrentGroup(player, group);
            }
            persist();
        } catch (Exception exception) {
            diagnostics.log("Could not restore a player on login", exception);
        }
    }

    public synchronized void playerLogout(Object player) {
        if (!started || player == null) {
            return;
        }
        try {
            UUID playerId = adapter.playerId(player);
            if (deadPlayers.contains(playerId) || restoringPlayers.contains(playerId)) {
                // preserve the current group-specific death baseline
                return;
            }
            // The group comes from the player's dimension at logout time.
            String group = config.groupFor(adapter.dimensionId(player));
            saveGroup(player, group);
            persist();
        } catch (Exception exception) {
            diagnostics.log("Could not save a player on logout", exception);
        }
    }

    /**
     * Persists currently loaded players without mutating their inventories or dimensions.
     * Dead players retain their group-specific death baseline until respawn handling runs.
     */
    public synchronized void savePlayers(Collection<?> players) {
        if (!started || players == null) {
            return;
        }
        // Each player's failure is logged and the loop moves on; the state is written once after
        // the loop even if some players failed.
        for (Object player : players) {
            if (player == null) {
                continue;
            }
            try {
                UUID playerId = adapter.playerId(player);
                if (deadPlayers.contains(playerId) || restoringPlayers.contains(playerId)) {
                    continue;
                }
                String group = config.groupFor(adapter.dimensionId(player));
                saveGroup(player, group);
            } catch (Exception exception) {
                diagnostics.log("Could not save an online player", exception);
            }
        }
        persist();
    }

    public synchronized void playerChangedDimension(Object player, String fromDimension, String toDimension) {
        if (!started || player == null || fromDimension == null || toDimension == null) {
            return;
        }
        try {
            // Refresh overrides without rewriting the dimension registry.
            refreshConfigWithoutRegistryWrite();
            knownDimensions.add(fromDimension);
            knownDimensions.add(toDimension);
            UUID playerId = adapter.playerId(player);
            // No swap happens for dead or restoring players, since playerRespawned decides which
            // group they get.
            if (deadPlayers.contains(playerId) || restoringPlayers.contains(playerId)) {
                return;
            }
            String fromGroup = config.groupFor(fromDimension);
            String toGroup = config.groupFor(toDimension);
            // Moving between two dimensions of the same group leaves the live inventory alone.
            if (fromGroup.equals(toGroup)) {
                return;
            }
            // The backup is stored both as the source group's snapshot and inside a pending swap,
            // and written to disk before loadGroup touches the player. If the process dies during
            // loadGroup, the next playerLogin finds the pending swap and restores the source group
            // from it.
            InventorySnapshot backup = adapter.capture(player, config.localizeEnderChest(), config.groupSpecificExperience());
            state.putSnapshot(playerId, fromGroup, backup);
            state.putPendingSwap(playerId, new PendingSwap(fromGroup, toGroup, backup));
            persist();
            loadGroup(player, toGroup);
            // Removing the pending swap and persisting again marks the swap complete. If loadGroup
            // throws, the swap stays in memory and is written by the next persist, so a later
            // login still recovers it.
            state.removePendingSwap(playerId);
            persist();
        } catch (Exception exception) {
            diagnostics.log("Could not switch a player's dimension group", exception);
        }
    }

    public synchronized void playerCloned(Object originalPlayer, boolean wasDeath) {
        playerCloned(originalPlayer, originalPlayer, wasDeath);
    }

    /**
     * On death, records the death group's baseline for {@link #playerRespawned(Object)};
     * otherwise saves the replacement player's current group.
     */
    public synchronized void playerCloned(Object originalPlayer, Object replacementPlayer, boolean wasDeath) {
        if (!started || originalPlayer == null) {
            return;
        }
        try {
            UUID playerId = adapter.playerId(originalPlayer);
            String originalGroup = config.groupFor(adapter.dimensionId(originalPlayer));
            // A null replacement falls back to the original player.
            Object currentPlayer = replacementPlayer == null ? originalPlayer : replacementPlayer;
            if (wasDeath) {
                // The two captures split sources: the ender chest (when localized) comes from the
                // original player with experience excluded, and experience comes from the
                // replacement with the ender chest excluded. clearCarriedState then builds the
                // baseline with empty items, armor, offhand and accessories.
                InventorySnapshot deathSource = adapter.capture(originalPlayer, config.localizeEnderChest(), false);
                // Keep the post-death experience but drop the carried inventory from the death
                // group's baseline.
                InventorySnapshot postDeath = adapter.capture(currentPlayer, false, config.groupSpecificExperience());
                state.putSnapshot(playerId, originalGroup, clearCarriedState(deathSource, postDeath));
                // A death discards any pending swap, so a later login cannot restore the pre-swap
                // backup over this baseline.
                state.removePendingSwap(playerId);
                deadPlayers.add(playerId);
                deathGroups.put(playerId, originalGroup);
                persist();
                return;
            }
            // A non-death clone is saved under the group of the replacement's dimension.
            String currentGroup = config.groupFor(adapter.dimensionId(currentPlayer));
            saveGroup(currentPlayer, currentGroup);
            persist();
        } catch (Exception exception) {
            diagnostics.log("Could not process a player clone", exception);
        }
    }

    public synchronized void playerRespawned(Object player) {
        if (!started || player == null) {
            return;
        }
        try {
            UUID playerId = adapter.playerId(player);
            // Both markers are removed before the null check, so a respawn with no recorded death
            // only clears tracking and leaves the player as is.
            String deathGroup = deathGroups.remove(playerId);
            deadPlayers.remove(playerId);
            if (deathGroup == null) {
                return;
            }
            String destinationGroup = config.groupFor(adapter.dimensionId(player));
            // Hooks entered while apply or load runs on this player skip it; the finally block
            // removes the marker even if restoring throws.
            restoringPlayers.add(playerId);
            try {
                // Same group: the death baseline is applied. With no baseline, carried slots are
                // cleared with ender chest and experience untouched, and that result becomes the
                // group's snapshot.
                if (deathGroup.equals(destinationGroup)) {
                    InventorySnapshot deathSnapshot = state.snapshot(playerId, deathGroup);
                    if (deathSnapshot == null) {
                        adapter.clear(player, false, false);
                        saveGroup(player, deathGroup);
                    } else {
                        adapter.apply(player, deathSnapshot, config.localizeEnderChest(), config.groupSpecificExperience());
                    }
                } else {
                    // Different group: carried items are cleared, then the destination group is
                    // loaded, which may run its entry commands. Example: death in sky, respawn in
                    // normal, so sky keeps its baseline and normal's stored state is applied.
                    adapter.clear(player, false, false);
                    loadGroup(player, destinationGroup);
                }
                persist();
            } finally {
                restoringPlayers.remove(playerId);
            }
        } catch (Exception exception) {
            diagnostics.log("Could not restore a player after cross-group respawn", exception);
        }
    }

    /**
     * Not gated on started. Players are never blocked, and the first enabled category that matches
     * wins, in the order items, mobs, projectiles.
     */
    public synchronized boolean shouldBlockTravel(Object entity) {
        if (entity == null || isPlayer(entity)) {
            return false;
        }
        if (config.blockItemEntities() && isClass(entity, "ItemEntity")) {
            return true;
        }
        if (config.blockMobs() && (isClass(entity, "Mob") || isClass(entity, "MobEntity"))) {
            return true;
        }
        return config.blockProjectiles()
            && (isClass(entity, "Projectile") || isClass(entity, "ProjectileEntity"));
    }

    public synchronized List<String> command(String action, Object player) {
        // Actions are lowercased with Locale.ROOT and a null action means help. help and reload
        // need no player, every other action needs one, and unknown actions return the help text.
        String normalized = action == null ? "help" : action.toLowerCase(Locale.ROOT);
        if (!started) {
            return List.of("Alternative Realities is not attached to a running server.");
        }
        try {
            if (normalized.equals("help")) {
                return help();
            }
            if (normalized.equals("reload")) {
                return reloadConfig()
                    ? List.of("Alternative Realities config reloaded.")
                    : List.of("Alternative Realities config could not be reloaded. Check the server log.");
            }
            if (player == null) {
                return List.of("This /altreal command needs a player context.");
            }
            UUID playerId = adapter.playerId(player);
            String dimension = adapter.dimensionId(player);
            String group = config.groupFor(dimension);
            return switch (normalized) {
                case "list" -> listPlayer(player, playerId, dimension, group);
                case "save" -> {
                    saveGroup(player, group);
                    persist();
                    yield List.of("Saved current state for group " + group + ".");
                }
                case "restore" -> {
                    loadGroup(player, group);
                    persist();
                    yield List.of("Restored saved state for group " + group + ".");
                }
                case "reset_kits" -> {
                    // Clears this player's visit markers for every group, so loadGroup's
                    // entry-command rules treat each group as unvisited again.
                    state.resetVisited(playerId);
                    persist();
                    yield List.of("Reset all first-entry command markers for this player.");
                }
                case "run_kit" -> {
                    // Runs the commands whatever the entry-command settings are, then marks the
                    // group visited and saves so anything the commands gave becomes part of the
                    // snapshot.
                    runEntryCommands(player, group);
                    state.markVisited(playerId, group);
                    saveGroup(player, group);
                    persist();
                    yield List.of("Ran entry commands for group " + group + ".");
                }
                default -> help();
            };
        } catch (Exception exception) {
            diagnostics.log("Could not execute /altreal " + normalized, exception);
            return List.of("Alternative Realities command failed. Check the server log.");
        }
    }

    private List<String> listPlayer(Object player, UUID playerId, String dimension, String group) throws Exception {
        List<String> saved = state.savedGroups(playerId).stream().sorted().toList();
        List<String> visited = state.visitedGroups(playerId).stream().sorted().toList();
        return List.of(
            "Player: " + adapter.playerName(player),
            "Dimension: " + dimension,
            "Group: " + group,
            "Saved groups: " + (saved.isEmpty() ? "none" : String.join(", ", saved)),
            "Entry-command groups: " + (visited.isEmpty() ? "none" : String.join(", ", visited))
        );
    }

    private static List<String> help() {
        return List.of(
            "Alternative Realities commands:",
            "/altreal help - show this help",
            "/altreal list - show your current group and saved groups",
            "/altreal reload - reload config files",
            "/altreal save - force-save current group",
            "/altreal restore - restore current group",
            "/altreal reset_kits - let entry commands run again for you",
            "/altreal run_kit - run this group's entry commands now",
            "/altreal skyblock enter|leave - enter or leave the private test dimension",
            "/altreal group <dimension> <group> - change and persist a dimension group",
            "/altreal group list|reset - inspect or reset live dimension groups",
            "/altreal config list|get|set - inspect or change live boolean settings"
        );
    }

    private static List<String> runtimeUnavailable() {
        return List.of("Alternative Realities is not attached to a running server.");
    }

    /**
     * Builds a snapshot without carried items, keeping the death source's ender chest and the
     * post-death experience.
     */
    private static InventorySnapshot clearCarriedState(
        InventorySnapshot deathSource,
        InventorySnapshot postDeath
    ) {
        // Only the ender chest and the three experience values carry over; every other collection
        // is empty.
        return new InventorySnapshot(
            List.of(),
            List.of(),
            List.of(),
            deathSource.enderChest(),
            Map.of(),
            postDeath.totalExperience(),
            postDeath.experienceLevel(),
            postDeath.experienceProgress()
        );
    }

    private void saveGroup(Object player, String group) throws Exception {
        // Overwrites the group's snapshot with a fresh capture using the current config flags.
        state.putSnapshot(
            adapter.playerId(player),
            group,
            adapter.capture(player, config.localizeEnderChest(), config.groupSpecificExperience())
        );
    }

    private void loadGroup(Object player, String group) throws Exception {
        UUID playerId = adapter.playerId(player);
        InventorySnapshot snapshot = state.snapshot(playerId, group);
        boolean visited = state.hasVisited(playerId, group);
        boolean existingSnapshotWithoutVisitMarker = snapshot != null && !visited;
        // Example: enabled, run-once on, not visited, a snapshot exists and the
        // snapshot-without-marker option is off, so commands are skipped; the same case with no
        // snapshot runs them. Disabled entry commands never run here.
        boolean runCommands = config.entryCommandsEnabled()
            && (!config.entryCommandsRunOnce() || !visited)
            && (!existingSnapshotWithoutVisitMarker
                || config.entryCommandsRunIfSnapshotExistsWithoutVisitMarker());
        // The stored state is applied, or the player is cleared when the group has none, before
        // any commands run.
        if (snapshot == null) {
            adapter.clear(player, config.localizeEnderChest(), config.groupSpecificExperience());
        } else {
            adapter.apply(player, snapshot, config.localizeEnderChest(), config.groupSpecificExperience());
        }
        // Commands run after the apply so they add to the loaded state, and the re-capture stores
        // their results. Without the save-after option the write is left to the caller's next
        // persist.
        if (runCommands) {
            runEntryCommands(player, group);
            state.markVisited(playerId, group);
            state.putSnapshot(
                playerId,
                group,
                adapter.capture(player, config.localizeEnderChest(), config.groupSpecificExperience())
            );
            if (config.entryCommandsSaveAfter()) {
                persist();
            }
        } else if (snapshot == null) {
            // A fresh group without entry commands to run still gets a visit marker and a
            // baseline snapshot.
            state.markVisited(playerId, group);
            state.putSnapshot(
                playerId,
                group,
                adapter.capture(player, config.localizeEnderChest(), config.groupSpecificExperience())
            );
            persist();
        }
    }

    /**
     * Runs login-time entry commands for the current group and saves the live inventory
     * without applying a stored snapshot.
     */
    private void synchronizeCurrentGroup(Object player, String group) throws Exception {
        UUID playerId = adapter.playerId(player);
        InventorySnapshot snapshot = state.snapshot(playerId, group);
        boolean visited = state.hasVisited(playerId, group);
        boolean existingSnapshotWithoutVisitMarker = snapshot != null && !visited;
        boolean runCommands = config.entryCommandsEnabled()
            && (!config.entryCommandsRunOnce() || !visited)
            && (!existingSnapshotWithoutVisitMarker
                || config.entryCommandsRunIfSnapshotExistsWithoutVisitMarker());
        // Same decision as loadGroup, but nothing is applied: the live inventory always becomes
        // the group's snapshot at the end.
        if (runCommands) {
            runEntryCommands(player, group);
            state.markVisited(playerId, group);
        } else if (!visited && snapshot == null) {
            state.markVisited(playerId, group);
        }
        saveGroup(player, group);
    }

    private void runEntryCommands(Object player, String group) throws Exception {
        String playerName = adapter.playerName(player);
        UUID playerId = adapter.playerId(player);
        String dimension = adapter.dimensionId(player);
        // Placeholders are substituted per command, so for player Alex in group sky, "give
        // {player} bread" becomes "give Alex bread". An exception from one command stops the rest
        // and propagates to the caller.
        for (String configuredCommand : config.commandsFor(group)) {
            String command = configuredCommand
                .replace("{player}", playerName)
                .replace("{uuid}", playerId.toString())
                .replace("{group}", group)
                .replace("{dimension}", dimension);
            adapter.executeCommand(player, command, config.entryCommandsOperatorPermission());
        }
    }

    private void recoverPendingSwap(UUID playerId) {
        // Without a pending swap nothing is written. Otherwise the backup goes back under the
        // source group and is written at once.
        PendingSwap pending = state.removePendingSwap(playerId);
        if (pending == null) {
            return;
        }
        // Restore the source group's backup taken before the interrupted swap.
        state.putSnapshot(playerId, pending.fromGroup(), pending.backup());
        persist();
    }

    /**
     * A failed load is logged and the previous config stays live, so the calling hook carries on.
     */
    private void refreshConfigWithoutRegistryWrite() {
        if (configStore == null) {
            return;
        }
        try {
            config = configStore.load(knownDimensions, suggestedDimensionGroups());
        } catch (IOException exception) {
            diagnostics.log("Could not refresh configuration", exception);
        }
    }

    private Map<String, String> suggestedDimensionGroups() {
        Map<String, String> groups = new LinkedHashMap<>();
        // Tagged dimensions map to themselves first; API registrations are added after and replace
        // them for the same id.
        taggedSeparateDimensions.forEach(id -> groups.put(id, id));
        groups.putAll(AlternativeRealitiesApi.registeredDimensionGroups());
        return groups;
    }

    /**
     * A no-op before start; an IOException is logged and not rethrown, so callers continue with
     * the in-memory state.
     */
    private void persist() {
        if (stateStore == null) {
            return;
        }
        try {
            stateStore.save(state);
        } catch (IOException exception) {
            diagnostics.log("Could not save world state", exception);
        }
    }

    private static boolean isPlayer(Object entity) {
        return isClass(entity, "Player") || isClass(entity, "PlayerEntity");
    }

    private static boolean isClass(Object value, String simpleName) {
        // Walks the superclass chain comparing simple names only, ignoring packages; interfaces
        // are not checked.
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }
}
