/*
 * Runs console-driven checks of Alternative Realities on a NeoForge test server: commands, group
 * swaps, skyblock, death and restart, travel blocking, and completions. Groups are set with
 * altreal commands here, not a seeded config. Further tests cover quoted and unquoted group-name
 * parsing with cursor errors, the separate_group dimension tag read from datapacks, and a travel
 * event posted directly on the NeoForge event bus. start takes the root directory as a parameter,
 * so one test can boot from two prepared directories in turn.
 */
package com.sylaro.alternativerealities.neoforge1211;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.server.NeoForgeServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlternativeRealitiesNeoForge1211Test {
    /**
     * Used both as a dimension id and, in the default config, as a group name.
     */
    private static final String SKYBLOCK = "alternative_realities:skyblock_testing";
    /**
     * Path of the separate_group dimension tag inside a datapack folder.
     */
    private static final String TAG = "data/alternative_realities/tags/dimension/separate_group.json";

    @TempDir
    Path dir;
    private final List<String> out = new ArrayList<>();
    private MinecraftServer server;

    /**
     * The root is passed in so datapack folders can be prepared under any directory before boot.
     */
    private void start(Path directory) throws Exception {
        server = NeoForgeServer.start(directory, out::add);
    }

    /**
     * The copy outlives the clear done at the start of the next call.
     */
    private List<String> type(String line) {
        out.clear();
        server.console(line);
        return List.copyOf(out);
    }

    private Map<String, String> steve() {
        Map<String, String> state = new TreeMap<>();
        server.player().slots().forEach((slot, stack) -> {
            // Empty stacks are left out, so expected maps name only filled slots.
            if (!stack.isEmpty()) {
                state.put(slot, stack.toString());
            }
        });
        // Level is always present, so an empty player still maps to level 0.
        state.put("level", String.valueOf(server.player().experienceLevel));
        return state;
    }

    /**
     * Writes the tag file under world/datapacks/name in the given root; it is called before start
     * so the pack exists when the server loads.
     */
    private void datapack(Path directory, String name, String tag) throws Exception {
        Path file = directory.resolve("world/datapacks").resolve(name).resolve(TAG);
        Files.createDirectories(file.getParent());
        Files.writeString(file, tag);
    }

    @AfterEach
    void stop() {
        server.halt();
    }

    @Test
    void startWritesTheConfigAndStopSavesTheState() throws Exception {
        start(dir);
        // The default config maps the skyblock dimension to a group with the same id.
        assertTrue(Files.readString(dir.resolve("config/alternative_realities.toml")).contains("\"" + SKYBLOCK + "\" = \"" + SKYBLOCK + "\""));
        server.halt();
        // The state file is checked only after halt.
        assertTrue(Files.exists(dir.resolve("world/data/alternative_realities.dat")));
    }

    @Test
    void altrealActionsAnswerWithTheServiceMessages() throws Exception {
        start(dir);
        assertEquals(type("altreal"), type("altreal help"));
        // The third list line names the overworld's group.
        assertEquals("Group: normal", type("altreal list").get(2));
        assertEquals(List.of("Alternative Realities config reloaded."), type("altreal reload"));
        type("give @s minecraft:diamond 2");
        assertEquals(List.of("Saved current state for group normal."), type("altreal save"));
        type("give @s minecraft:dirt 1");
        assertEquals(List.of("Restored saved state for group normal."), type("altreal restore"));
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "0"), steve());
        assertEquals(List.of("Reset all first-entry command markers for this player."), type("altreal reset_kits"));
        assertEquals(List.of("Ran entry commands for group normal."), type("altreal run_kit"));
    }

    @Test
    void changingGroupSwapsEverythingAndRunsEntryCommandsOnce() throws Exception {
        start(dir);
        // The unquoted the_end resolves to minecraft:the_end, as the reset reply below also shows
        // for the_nether.
        type("altreal group the_end end");
        type("give @s minecraft:diamond 2");
        type("item replace entity @s armor.feet with minecraft:iron_boots");
        type("item replace entity @s weapon.offhand with minecraft:shield");
        type("item replace entity @s enderchest.3 with minecraft:gold_ingot 4");
        type("xp add @s 5 levels");
        Map<String, String> overworld = steve();
        // The first entry into group end gives 16 bread before the teleport reply and swaps out
        // the overworld state.
        assertEquals(List.of("Gave 16 minecraft:bread to Steve", "Teleported Steve to minecraft:the_end 0.0 64.0 0.0"),
                type("execute in minecraft:the_end run tp @s 0 64 0"));
        assertEquals(Map.of("inventory.0", "16 minecraft:bread", "level", "0"), steve());
        // The nether shares group normal, so the earlier state returns in full.
        type("execute in minecraft:the_nether run tp @s 0 64 0");
        assertEquals(overworld, steve());
        // No bread line this time; the saved end state with one stack of bread returns.
        type("execute in minecraft:the_end run tp @s 0 64 0");
        assertEquals(Map.of("inventory.0", "16 minecraft:bread", "level", "0"), steve());
    }

    @Test
    void groupCommandsParseOneGreedyArgumentAndConfigCommandsPersist() throws Exception {
        start(dir);
        // A quoted group name may contain a space and is stored with it in the config.
        assertEquals(List.of("Assigned minecraft:the_end to group far end."), type("altreal group \"minecraft:the_end\" \"far end\""));
        assertTrue(Files.readString(dir.resolve("config/alternative_realities.toml")).contains("\"minecraft:the_end\" = \"far end\""));
        assertEquals(List.of("Assigned minecraft:the_nether to group normal."), type("altreal group reset the_nether"));
        // Cursor positions count from the start of the arguments: 17 characters of
        // minecraft:the_end, a space, far and a space put the stray end at 22.
        assertEquals(List.of("Unexpected extra argument; quote group names that contain spaces. at position 22: minecraft:the_end far |end"),
                type("altreal group minecraft:the_end far end"));
        // The closing quote ends at position 19, and a space must follow it.
        assertEquals(List.of("Expected a space between arguments. at position 19: \"minecraft:the_end\"|end"),
                type("altreal group \"minecraft:the_end\"end"));
        // Input ends right after the dimension, at position 17, with no group.
        assertEquals(List.of("Usage: /altreal group <dimension> <group> at position 17: minecraft:the_end|"),
                type("altreal group minecraft:the_end"));
        // moon becomes minecraft:moon, which is not a loaded dimension.
        assertEquals(List.of("Unknown loaded dimension: minecraft:moon"), type("altreal group moon x"));
        assertEquals(List.of("Set entry_commands.enabled = false."), type("altreal config set entry_commands.enabled false"));
        assertEquals(List.of("entry_commands.enabled = false"), type("altreal config get entry_commands.enabled"));
        assertEquals(List.of("Unknown config option: nope"), type("altreal config get nope"));
    }

    @Test
    void skyblockIsBuiltThroughTheLevelAndLeaveReturns() throws Exception {
        start(dir);
        type("execute in minecraft:the_nether run tp @s 5 70 5");
        // Enter gives bread, teleports to 0.5 65.0 0.5 in the skyblock, then confirms, in that
        // order.
        assertEquals(List.of("Gave 16 minecraft:bread to Steve", "Teleported Steve to " + SKYBLOCK + " 0.5 65.0 0.5",
                "Entered the Alternative Realities skyblock test dimension."), type("altreal skyblock enter"));
        // Grass at (-2,64,2), stone a layer below at (3,63,-3), air at (-3,64,-3).
        assertEquals(List.of("minecraft:grass_block", "minecraft:stone", "minecraft:air"), List.of(
                server.player().serverLevel().blockAt(new BlockPos(-2, 64, 2)),
                server.player().serverLevel().blockAt(new BlockPos(3, 63, -3)),
                server.player().serverLevel().blockAt(new BlockPos(-3, 64, -3))));
        // Leave returns to the nether point Steve was at before entering.
        assertEquals(List.of("Teleported Steve to minecraft:the_nether 5.0 70.0 5.0", "Left the skyblock test dimension."),
                type("altreal skyblock leave"));
        assertEquals(List.of("You are not in the skyblock test dimension."), type("altreal skyblock leave"));
    }

    @Test
    void deathKeepsTheDeathGroupsBaselineAndARestartRestoresEachGroup() throws Exception {
        start(dir);
        type("altreal group the_end end");
        type("give @s minecraft:diamond 2");
        type("execute in minecraft:the_end run tp @s 0 64 0");
        type("kill");
        // Dying in the end brings back the overworld state with the diamonds.
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "0"), steve());
        type("execute in minecraft:the_end run tp @s 0 64 0");
        // After death the end state is empty: the bread from the first visit is gone and no new
        // bread is given.
        assertEquals(Map.of("level", "0"), steve());
        type("give @s minecraft:dirt 3");
        server.halt();

        // Restarting on the same directory keeps the end assignment and both groups' saved states.
        start(dir);
        type("execute in minecraft:overworld run tp @s 0 64 0");
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "0"), steve());
        type("execute in minecraft:the_end run tp @s 0 64 0");
        assertEquals(Map.of("inventory.0", "3 minecraft:dirt", "level", "0"), steve());
    }

    @Test
    void travelBlockingKeepsItemsAndMobsButNotPlayersNorTravelWithinADimension() throws Exception {
        start(dir);
        type("summon minecraft:item");
        type("summon minecraft:zombie");
        assertEquals(List.of("minecraft:item was kept from travelling to minecraft:the_end 0.0 64.0 0.0"),
                type("execute in minecraft:the_end run tp @e[type=minecraft:item] 0 64 0"));
        assertEquals(List.of("minecraft:zombie was kept from travelling to minecraft:the_end 0.0 64.0 0.0"),
                type("execute in minecraft:the_end run tp @e[type=minecraft:zombie] 0 64 0"));
        assertEquals(List.of("Teleported Steve to minecraft:the_end 0.0 64.0 0.0"),
                type("execute in minecraft:the_end run tp @s 0 64 0"));
        // The item is given its own dimension as target and the event is not cancelled, so travel
        // within one dimension is not blocked.
        ItemEntity item = new ItemEntity(server.overworld());
        assertFalse(NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(item, server.overworld().dimension())).isCanceled());
    }

    @Test
    void completionsOfferDimensionsThenGroups() throws Exception {
        start(dir);
        assertEquals(List.of("list", "reset", SKYBLOCK, "minecraft:overworld", "minecraft:the_end", "minecraft:the_nether"),
                type("?altreal group "));
        // The skyblock id is offered in quotes, normal without.
        assertEquals(List.of("\"" + SKYBLOCK + "\"", "normal"), type("?altreal group minecraft:the_end "));
        // A partly typed quoted dimension completes to quoted ids that match the prefix.
        assertEquals(List.of("\"minecraft:the_end\"", "\"minecraft:the_nether\""), type("?altreal group \"minecraft:the"));
        assertEquals(11, type("?altreal config set ").size());
    }

    @Test
    void theSeparateGroupTagFallsBackToTheTagFilesOfEveryReadablePack() throws Exception {
        Path objects = dir.resolve("objects");
        // Pack a replaces the tag and lists a tag reference plus the skyblock id, while pack b
        // holds cut-off JSON.
        datapack(objects, "a", "{\"replace\": true, \"values\": [\"#minecraft:other\", {\"id\": \"" + SKYBLOCK + "\"}]}");
        datapack(objects, "b", "{\"values\": [");
        start(objects);
        // Despite the unreadable pack b, a's skyblock entry still makes the skyblock its own
        // group.
        assertTrue(type("altreal group list").contains(SKYBLOCK + " -> " + SKYBLOCK));
        server.halt();

        Path replaced = dir.resolve("replaced");
        // In a fresh root, a replaces the tag with no values and b is not JSON, so the skyblock
        // ends up in group normal.
        datapack(replaced, "a", "{\"replace\": true, \"values\": []}");
        datapack(replaced, "b", "not json");
        start(replaced);
        assertTrue(type("altreal group list").contains(SKYBLOCK + " -> normal"));
    }
}
