/*
 * Exercises AlternativeRealitiesService against an in-memory PlayerStateAdapter over a temporary
 * directory. Each test calls start, which builds a fresh service over the same config and world
 * folders, so stop followed by start models a server restart. The tests cover config edits and
 * their persistence, reloading a hand-edited file, saved state across a restart, recovery after a
 * failed swap, an unreadable state file and groups suggested through AlternativeRealitiesApi or
 * the separate list. Players are moved only through travel, which keeps the adapter's view of the
 * dimension in step with the service call.
 */
package com.sylaro.alternativerealities.core;

import com.sylaro.alternativerealities.api.AlternativeRealitiesApi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlternativeRealitiesServiceTest {
    private static final List<String> DIMENSIONS =
            List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");

    @TempDir
    Path dir;

    /** A player that the test adapter reads and writes; entry commands are recorded as items. */
    static final class Player {
        final UUID id = UUID.randomUUID();
        String dimension = "minecraft:overworld";
        List<String> items = new ArrayList<>();
    }

    /**
     * Reads and writes Player objects directly; capture ignores its ender and experience flags,
     * and every snapshot carries only the items list with zero counters.
     */
    static final class Adapter implements PlayerStateAdapter {
        /**
         * When set, clear throws, and apply throws with it because apply clears first, so a group
         * swap fails before any items are restored.
         */
        boolean failLoads;

        @Override
        public UUID playerId(Object player) {
            return ((Player) player).id;
        }

        @Override
        public String playerName(Object player) {
            return "Steve";
        }

        @Override
        public String dimensionId(Object player) {
            return ((Player) player).dimension;
        }

        @Override
        public InventorySnapshot capture(Object player, boolean ender, boolean experience) {
            // The snapshot is built around the player's own items list object.
            return new InventorySnapshot(((Player) player).items, null, null, null, null, 0, 0, 0);
        }

        @Override
        public void apply(Object player, InventorySnapshot snapshot, boolean ender, boolean experience) {
            // Clearing first means an applied snapshot replaces the items rather than adding to
            // them, and it routes the failLoads failure through apply too.
            clear(player, ender, experience);
            ((Player) player).items.addAll(snapshot.items());
        }

        @Override
        public void clear(Object player, boolean ender, boolean experience) {
            if (failLoads) {
                throw new IllegalStateException("load interrupted");
            }
            ((Player) player).items.clear();
        }

        @Override
        public void executeCommand(Object player, String command, boolean operator) {
            ((Player) player).items.add(command);
        }
    }

    private final Adapter adapter = new Adapter();

    /**
     * The error sink discards every message; separate is the list of dimension ids passed to start
     * as its fourth argument, each given its own group.
     */
    private AlternativeRealitiesService start(List<String> separate) {
        AlternativeRealitiesService service = new AlternativeRealitiesService(adapter, (message, error) -> { });
        service.start(dir.resolve("config"), dir.resolve("world"), DIMENSIONS, separate);
        return service;
    }

    /**
     * The dimension is updated before notifying the service, so dimensionId already returns the
     * destination during the callback.
     */
    private void travel(AlternativeRealitiesService service, Player player, String to) {
        String from = player.dimension;
        player.dimension = to;
        service.playerChangedDimension(player, from, to);
    }

    @Test
    void configChangesSurviveRestartAndBadInputIsRefused() {
        AlternativeRealitiesService service = start(List.of());
        assertEquals(List.of("Set inventory.group_specific_xp = false."),
                service.setRuntimeConfig("inventory.group_specific_xp", false));
        assertEquals(List.of("Assigned minecraft:the_end to group end."), service.setDimensionGroup("minecraft:the_end", "end"));
        assertEquals(List.of("Unknown loaded dimension: minecraft:moon"), service.setDimensionGroup("minecraft:moon", "end"));
        // A single space is refused with the same message as an empty name.
        assertEquals(List.of("Group names must be non-empty and cannot contain control characters."),
                service.setDimensionGroup("minecraft:the_end", " "));
        assertEquals(List.of("Unknown config option: nope"), service.setRuntimeConfig("nope", true));
        // Stopping and starting again proves the option and the group were written to disk, not
        // only held in memory.
        service.stop();

        service = start(List.of());
        assertEquals(List.of("inventory.group_specific_xp = false"), service.getRuntimeConfig("inventory.group_specific_xp"));
        assertTrue(service.listDimensionGroups().contains("minecraft:the_end -> end"));
    }

    @Test
    void reloadPicksUpHandEditAndKeepsTheOldConfigOnAParseError() throws Exception {
        AlternativeRealitiesService service = start(List.of());
        Path file = dir.resolve("config/alternative_realities.toml");
        // The default config contains the line "minecraft:the_nether" = "normal"; the text replace
        // stands in for a hand edit before reload.
        Files.writeString(file, Files.readString(file).replace("\"minecraft:the_nether\" = \"normal\"", "\"minecraft:the_nether\" = \"hell\""));
        assertEquals(List.of("Alternative Realities config reloaded."), service.command("reload", null));
        assertTrue(service.listDimensionGroups().contains("minecraft:the_nether -> hell"));

        // An unclosed table header cannot be parsed, and the assertion after it shows the previous
        // mapping to hell stays in effect.
        Files.writeString(file, "[registry\n");
        assertEquals(List.of("Alternative Realities config could not be reloaded. Check the server log."),
                service.command("reload", null));
        assertTrue(service.listDimensionGroups().contains("minecraft:the_nether -> hell"));
    }

    @Test
    void worldStateSurvivesStopAndStart() {
        AlternativeRealitiesService service = start(List.of());
        service.setDimensionGroup("minecraft:the_end", "end");
        Player player = new Player();
        service.playerLogin(player);
        travel(service, player, "minecraft:the_end");
        // The end group came from setDimensionGroup, and its first entry ran the default entry
        // command, recorded here as item text.
        assertEquals(List.of("give @s minecraft:bread 16"), player.items);
        service.savePlayers(List.of(player));
        service.stop();

        service = start(List.of());
        List<String> list = service.command("list", player);
        // Index 3 and 4 of the list output are the saved-groups and entry-command-groups lines;
        // both groups survive the restart.
        assertEquals("Saved groups: end, normal", list.get(3));
        assertEquals("Entry-command groups: end, normal", list.get(4));
    }

    @Test
    void interruptedSwapIsRecoveredOnLoginAfterRestart() {
        AlternativeRealitiesService service = start(List.of());
        service.setDimensionGroup("minecraft:the_end", "end");
        Player player = new Player();
        service.playerLogin(player);
        player.items.add("diamond");
        adapter.failLoads = true;
        // travel is expected to return normally even though clear throws inside the swap, leaving
        // the overworld items captured but not replaced.
        travel(service, player, "minecraft:the_end");
        service.stop();

        adapter.failLoads = false;
        // Emptying the items simulates a player whose inventory was lost; only the service's saved
        // copy of the overworld group can bring the diamond back.
        player.items.clear();
        service = start(List.of());
        service.playerLogin(player);
        travel(service, player, "minecraft:overworld");
        assertEquals(List.of("diamond"), player.items);
    }

    @Test
    void corruptStateFileLeavesTheRuntimeUnavailable() throws Exception {
        Files.createDirectories(dir.resolve("world/data"));
        Files.writeString(dir.resolve("world/data/alternative_realities.dat"), "not a save");
        // An unreadable state file makes start leave the service unattached, and commands answer
        // with this message instead of acting.
        assertEquals(List.of("Alternative Realities is not attached to a running server."),
                start(List.of()).command("list", new Player()));
    }

    @Test
    void apiRegistrationsAndTaggedDimensionsBecomeSuggestedGroups() throws Exception {
        // The registration is static and so outlives this test's service.
        AlternativeRealitiesApi.registerDimensionGroup("test:mine", "mining");
        AlternativeRealitiesService service = new AlternativeRealitiesService(adapter, (message, error) -> { });
        service.start(dir.resolve("config"), dir.resolve("world"), List.of("test:mine", "test:sky"), List.of("test:sky"));
        // test:mine takes the API-suggested group mining, while test:sky, listed as separate, is
        // grouped under its own id.
        assertEquals(List.of("Loaded dimension groups:", "test:mine -> mining", "test:sky -> test:sky"),
                service.listDimensionGroups());
        assertTrue(Files.readString(dir.resolve("config/alternative_realities.toml")).contains("\"test:mine\" = \"mining\""));

        service.setDimensionGroup("test:mine", "other");
        // Resetting returns to the API-suggested group mining, not to normal.
        assertEquals(List.of("Assigned test:mine to group mining."), service.resetDimensionGroup("test:mine"));
    }
}
