/*
 * Drives a Forge test server rooted in a temporary directory by typing console lines, and checks
 * the Alternative Realities replies, per-group inventory swaps, config and save files, and the
 * player state adapter. Each test first calls start, which may seed the config file. It then sends
 * lines through type, which empties the shared output list first, so each returned list holds only
 * that line's replies. steve() turns the single player's visible state into a map for comparison,
 * and stop halts the server after every test.
 */
package com.sylaro.alternativerealities.forge1201;

import com.sylaro.alternativerealities.AlternativeRealities;
import com.sylaro.alternativerealities.core.InventorySnapshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ForgeServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlternativeRealitiesForge1201Test {
    /**
     * TOML that puts minecraft:the_end into a group named end; one test appends an entry_commands
     * section to it.
     */
    private static final String END_GROUP = "[dimension_groups]\n\"minecraft:the_end\" = \"end\"\n";

    /**
     * JUnit gives each test a fresh directory, used as the server root holding config/ and world/.
     */
    @TempDir
    Path dir;
    /**
     * Receives every printed line through out::add, which start hands to the server.
     */
    private final List<String> out = new ArrayList<>();
    /**
     * Assigned by start and replaced on a restart; every test calls start before stop runs.
     */
    private MinecraftServer server;

    /**
     * A null config writes nothing, so the first test can see the default file the server creates;
     * otherwise the text is in place before the server starts.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/alternative_realities.toml"), config);
        }
        // A second start in one test reuses dir, so files from the first run, such as world data
        // and config, are still there.
        server = ForgeServer.start(dir, out::add);
    }

    /**
     * Returns a copy because the next call clears out; tests send lines starting with ? to read
     * completion suggestions.
     */
    private List<String> type(String line) {
        out.clear();
        server.console(line);
        return List.copyOf(out);
    }

    /** Steve's non-empty slots and his experience level. */
    private Map<String, String> steve() {
        // Sorted keys make expected and actual maps print in the same order when an assertion
        // fails.
        Map<String, String> state = new TreeMap<>();
        server.player().slots().forEach((slot, stack) -> {
            // Only stacks for which m_41619_ is false are recorded, so expected maps list just
            // filled slots, with toString forms such as 2 minecraft:diamond.
            if (!stack.m_41619_()) {
                state.put(slot, stack.toString());
            }
        });
        // The level entry is always added, so a fully emptied player compares equal to
        // Map.of("level", "0").
        state.put("level", String.valueOf(server.player().f_36078_));
        return state;
    }

    @AfterEach
    void stop() {
        // Halts the last server started, including the restarted one in the death test.
        server.halt();
    }

    @Test
    void startWritesTheDefaultConfigAndStopSavesPlayersAndState() throws Exception {
        // No config is given, so the check below passes only if startup writes its own default
        // file.
        start(null);
        assertTrue(Files.readString(dir.resolve("config/alternative_realities.toml")).contains("[entry_command_settings]"));
        type("give @s minecraft:diamond 2");
        // The save file is read only after halt, when the test expects the state to have been
        // written.
        server.halt();
        // The file holds one serialized SaveBlob, keyed by player UUID and then group name; the
        // overworld is in group normal, so the diamonds are its first item string.
        try (ObjectInputStream input = new ObjectInputStream(Files.newInputStream(dir.resolve("world/data/alternative_realities.dat")))) {
            AlternativeRealities.SaveBlob blob = (AlternativeRealities.SaveBlob) input.readObject();
            assertEquals("{Count:2b,id:\"minecraft:diamond\"}", blob.saved.get(MinecraftServer.STEVE.getId()).get("normal").items.get(0));
        }
    }

    @Test
    void altrealActionsAnswerWithTheServiceMessages() throws Exception {
        start(null);
        // Only the heading line is fixed; the next assertion requires altreal and altreal help to
        // print the same lines.
        assertEquals("Alternative Realities commands:", type("altreal").get(0));
        assertEquals(type("altreal"), type("altreal help"));
        assertEquals(List.of("Player: Steve", "Dimension: minecraft:overworld", "Group: normal", "Saved groups: normal",
                "Entry-command groups: normal"), type("altreal list"));
        assertEquals(List.of("Alternative Realities config reloaded."), type("altreal reload"));
        type("give @s minecraft:diamond 2");
        // Save records the two diamonds, then restore discards the later dirt, leaving only the
        // diamonds in slot 0.
        assertEquals(List.of("Saved current state for group normal."), type("altreal save"));
        type("give @s minecraft:dirt 1");
        assertEquals(List.of("Restored saved state for group normal."), type("altreal restore"));
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "0"), steve());
        assertEquals(List.of("Reset all first-entry command markers for this player."), type("altreal reset_kits"));
        assertEquals(List.of("Ran entry commands for group normal."), type("altreal run_kit"));
    }

    @Test
    void changingGroupSwapsEverythingAndRunsEntryCommandsOnce() throws Exception {
        // The expected replies show {dimension} becoming the end and {group} becoming end, so
        // Steve gets end:token there, while the give aimed at {uuid} finds no player.
        start(END_GROUP + "[entry_commands]\nend = [\"execute in {dimension} run give {player} {group}:token 1\", \"give {uuid} minecraft:bread\"]\n");
        type("give @s minecraft:diamond 2");
        type("item replace entity @s armor.head with minecraft:iron_helmet");
        type("item replace entity @s weapon.offhand with minecraft:shield");
        type("item replace entity @s enderchest.3 with minecraft:gold_ingot 4");
        type("xp add @s 5 levels");
        // Overworld state, group normal, with inventory, helmet, shield, ender chest gold and 5
        // levels, kept for the later comparisons.
        Map<String, String> overworld = steve();
        // On the first entry into group end, the entry commands run before the teleport reply, and
        // the whole overworld state, including ender chest and levels, is swapped out.
        assertEquals(List.of("Gave 1 end:token to Steve", "No player was found: " + MinecraftServer.STEVE.getId(),
                "Teleported Steve to minecraft:the_end 0.0 64.0 0.0"), type("execute in minecraft:the_end run tp @s 0 64 0"));
        assertEquals(Map.of("inventory.0", "1 end:token", "level", "0"), steve());
        // The nether is not in END_GROUP, so it shares group normal and the full overworld state
        // comes back.
        type("execute in minecraft:the_nether run tp @s 0 64 0");
        assertEquals(overworld, steve());
        // Travel inside one group leaves the state unchanged.
        type("execute in minecraft:overworld run tp @s 0 64 0");
        assertEquals(overworld, steve());
        // The second entry prints only the teleport, so entry commands ran once, and the saved
        // token returns.
        assertEquals(List.of("Teleported Steve to minecraft:the_end 0.0 64.0 0.0"), type("execute in minecraft:the_end run tp @s 0 64 0"));
        assertEquals(Map.of("inventory.0", "1 end:token", "level", "0"), steve());
    }

    @Test
    void groupAndConfigCommandsPersistToTheConfigFile() throws Exception {
        start(null);
        Path config = dir.resolve("config/alternative_realities.toml");
        // The assignment is written to the config file as a quoted key in the form the default
        // TOML uses.
        assertEquals(List.of("Assigned minecraft:the_end to group end."), type("altreal group \"minecraft:the_end\" end"));
        assertTrue(Files.readString(config).contains("\"minecraft:the_end\" = \"end\""));
        assertTrue(type("altreal group list").contains("minecraft:the_end -> end"));
        // Reset puts the dimension back in group normal.
        assertEquals(List.of("Assigned minecraft:the_end to group normal."), type("altreal group reset \"minecraft:the_end\""));
        assertEquals(List.of("Set travel_blocking.block_mobs = false."), type("altreal config set travel_blocking.block_mobs false"));
        assertTrue(Files.readString(config).contains("block_mobs = false"));
        assertEquals(List.of("travel_blocking.block_mobs = false"), type("altreal config get travel_blocking.block_mobs"));
        // config list prints 12 lines, while completing config get offers 11 options.
        assertEquals(12, type("altreal config list").size());
        // Only loaded dimensions can be assigned, and an empty quoted group name gets the
        // validation message that follows.
        assertEquals(List.of("Unknown loaded dimension: minecraft:moon"), type("altreal group \"minecraft:moon\" end"));
        assertEquals(List.of("Group names must be non-empty and cannot contain control characters."),
                type("altreal group \"minecraft:the_end\" \"\""));
        assertEquals(List.of("Unknown config option: nope"), type("altreal config get nope"));
    }

    @Test
    void skyblockEnterBuildsThePlatformAndLeaveReturns() throws Exception {
        start(null);
        // Steve starts in the nether at 5 70 5 with two diamonds, the point and state that leave
        // is expected to bring back.
        type("execute in minecraft:the_nether run tp @s 5 70 5");
        type("give @s minecraft:diamond 2");
        List<String> entered = type("altreal skyblock enter");
        assertEquals("Entered the Alternative Realities skyblock test dimension.", entered.get(entered.size() - 1));
        assertEquals("alternative_realities:skyblock_testing", server.player().serverLevel().id());
        // Samples the built area: grass at (2,64,-2), stone one layer down at (-3,63,3), and air
        // at (3,64,3).
        assertEquals(List.of("minecraft:grass_block", "minecraft:stone", "minecraft:air"), List.of(
                server.player().serverLevel().blockAt(new BlockPos(2, 64, -2)),
                server.player().serverLevel().blockAt(new BlockPos(-3, 63, 3)),
                server.player().serverLevel().blockAt(new BlockPos(3, 64, 3))));
        // The nether inventory is swapped out; only 16 bread is present after entering.
        assertEquals(Map.of("inventory.0", "16 minecraft:bread", "level", "0"), steve());
        // Clearing one grass block and entering again shows that enter puts the block at (1,64,1)
        // back.
        type("execute in alternative_realities:skyblock_testing run fill 1 64 1 1 64 1 minecraft:air");
        entered = type("altreal skyblock enter");
        assertEquals("Entered the Alternative Realities skyblock test dimension.", entered.get(entered.size() - 1));
        assertEquals("minecraft:grass_block", server.player().serverLevel().blockAt(new BlockPos(1, 64, 1)));
        // A third enter while already inside still succeeds, and leave still returns to the nether
        // point saved before the first enter.
        entered = type("altreal skyblock enter");
        assertEquals("Entered the Alternative Realities skyblock test dimension.", entered.get(entered.size() - 1));
        assertEquals(List.of("Teleported Steve to minecraft:the_nether 5.0 70.0 5.0", "Left the skyblock test dimension."),
                type("altreal skyblock leave"));
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "0"), steve());
        // A second leave is refused because Steve is no longer in the skyblock dimension.
        assertEquals(List.of("You are not in the skyblock test dimension."), type("altreal skyblock leave"));
    }

    @Test
    void deathKeepsTheDeathGroupsBaselineAndARestartRestoresEachGroup() throws Exception {
        start(END_GROUP);
        type("give @s minecraft:diamond 2");
        // The end starts with an empty state for group end; the emerald goes into that group's
        // ender chest.
        type("execute in minecraft:the_end run tp @s 0 64 0");
        type("item replace entity @s enderchest.0 with minecraft:emerald");
        // After death, Steve is expected to be back in the overworld state with the diamonds and
        // level 0.
        type("kill");
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "0"), steve());
        // Going back to the end brings back the emerald, so the end group's ender chest survives
        // the death.
        type("execute in minecraft:the_end run tp @s 0 64 0");
        assertEquals(Map.of("enderchest.0", "1 minecraft:emerald", "level", "0"), steve());
        type("give @s minecraft:dirt 3");
        // The server stops while Steve is in the end holding 3 dirt.
        server.halt();

        // start(null) writes no config, so the first run's file with the end group remains, and
        // Steve returns with the saved end state.
        start(null);
        assertEquals(Map.of("enderchest.0", "1 minecraft:emerald", "inventory.0", "3 minecraft:dirt", "level", "0"), steve());
        // The overworld group's diamonds are read back from the file saved by the first run.
        type("execute in minecraft:overworld run tp @s 0 64 0");
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "0"), steve());
    }

    @Test
    void travelBlockingKeepsItemsAndMobsButNotPlayers() throws Exception {
        start(null);
        // By default, items and mobs are kept from crossing dimensions while the arrow travels.
        type("summon minecraft:item");
        type("summon minecraft:pig");
        type("summon minecraft:arrow");
        assertEquals(List.of("minecraft:item was kept from travelling to minecraft:the_end 0.0 64.0 0.0"),
                type("execute in minecraft:the_end run tp @e[type=minecraft:item] 0 64 0"));
        assertEquals(List.of("minecraft:pig was kept from travelling to minecraft:the_end 0.0 64.0 0.0"),
                type("execute in minecraft:the_end run tp @e[type=minecraft:pig] 0 64 0"));
        assertEquals(List.of("Teleported minecraft:arrow to minecraft:the_end 0.0 64.0 0.0"),
                type("execute in minecraft:the_end run tp @e[type=minecraft:arrow] 0 64 0"));
        // Switching block_projectiles on at runtime blocks the arrow's next trip without a
        // restart, while the player still travels.
        type("altreal config set travel_blocking.block_projectiles true");
        assertEquals(List.of("minecraft:arrow was kept from travelling to minecraft:the_nether 0.0 64.0 0.0"),
                type("execute in minecraft:the_nether run tp @e[type=minecraft:arrow] 0 64 0"));
        assertEquals(List.of("Teleported Steve to minecraft:the_nether 0.0 64.0 0.0"),
                type("execute in minecraft:the_nether run tp @s 0 64 0"));
    }

    @Test
    void completionsOfferDimensionsGroupsAndOptions() throws Exception {
        start(null);
        // Completing the dimension argument offers the list and reset subcommands, then the loaded
        // dimension ids.
        assertEquals(List.of("list", "reset", "alternative_realities:skyblock_testing", "minecraft:overworld",
                "minecraft:the_end", "minecraft:the_nether"), type("?altreal group "));
        // After a dimension, the known group names are offered: the skyblock id and normal.
        assertEquals(List.of("alternative_realities:skyblock_testing", "normal"), type("?altreal group \"minecraft:the_end\" "));
        assertEquals(11, type("?altreal config get ").size());
    }

    @Test
    void adapterCapturesAppliesAndClearsByTheFlags() throws Exception {
        start(null);
        // The adapter is called directly on the live player, without any altreal command.
        Forge1201PlayerStateAdapter adapter = new Forge1201PlayerStateAdapter();
        ServerPlayer player = server.player();
        type("give @s minecraft:diamond 2");
        type("item replace entity @s enderchest.1 with minecraft:emerald");
        type("xp add @s 3 levels");
        // With both flags false the capture still has 36 inventory, 4 armor and 1 offhand entries,
        // but an empty ender chest and level 0; the flags gate ender chest and experience.
        InventorySnapshot without = adapter.capture(player, false, false);
        assertEquals(List.of(36, 4, 1, 0, 0), List.of(without.items().size(), without.armor().size(),
                without.offhand().size(), without.enderChest().size(), without.experienceLevel()));
        InventorySnapshot with = adapter.capture(player, true, true);
        // Empty slots are captured as empty strings, filled ones as the same stack strings the
        // save file holds.
        assertEquals(List.of("", "{Count:1b,id:\"minecraft:emerald\"}"), with.enderChest().subList(0, 2));
        assertEquals(3, with.experienceLevel());

        // Clearing with both flags false empties the inventory but keeps the ender chest emerald
        // and level 3.
        adapter.clear(player, false, false);
        assertEquals(Map.of("enderchest.1", "1 minecraft:emerald", "level", "3"), steve());
        // First flag true applies the snapshot's empty ender chest, removing the emerald; second
        // flag false keeps level 3 despite the snapshot's 0; item index 1 becomes inventory.1.
        adapter.apply(player, new InventorySnapshot(List.of("", "{Count:5b,id:\"minecraft:dirt\"}"), null, null,
                List.of(), null, 0, 0, 0), true, false);
        assertEquals(Map.of("inventory.1", "5 minecraft:dirt", "level", "3"), steve());
        // Only experience is enabled here, so the diamonds and the captured level 3 return while
        // the ender chest stays empty.
        adapter.apply(player, with, false, true);
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "3"), steve());
        // Clearing with both flags true leaves nothing but level 0.
        adapter.clear(player, true, true);
        assertEquals(Map.of("level", "0"), steve());

        // A value that is not a player is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> adapter.capture("Steve", true, true));
        // A truncated stack string makes apply throw; the exception type is not fixed.
        InventorySnapshot broken = new InventorySnapshot(List.of("{Count:1b"), null, null, null, null, 0, 0, 0);
        assertThrows(Exception.class, () -> adapter.apply(player, broken, false, false));
        // Even with a leading space and slashes, the text runs as give and puts the stick in slot
        // 0.
        adapter.executeCommand(player, " / /give @s minecraft:stick", false);
        assertEquals("1 minecraft:stick", steve().get("inventory.0"));
    }
}
