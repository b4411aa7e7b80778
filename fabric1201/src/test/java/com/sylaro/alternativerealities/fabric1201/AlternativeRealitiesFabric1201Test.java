/*
 * End-to-end tests of the Fabric 1.20.1 module run through FabricServer: each test starts a server
 * in a temporary folder, types console lines and compares the captured replies and the single
 * player's slots. start optionally writes a config before boot, type returns only the replies to
 * one line, said asserts them exactly, and holds asserts the complete set of non-empty slots plus
 * the experience level. A test may halt and start again to model a restart, since the world and
 * config folders stay the same; the @AfterEach hook halts whatever server is current. Stack
 * strings here use the {Count:2b,...} form.
 */
package com.sylaro.alternativerealities.fabric1201;

import com.sylaro.alternativerealities.AlternativeRealities;
import com.sylaro.alternativerealities.core.InventorySnapshot;
import net.fabricmc.loader.impl.FabricServer;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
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

class AlternativeRealitiesFabric1201Test {
    private static final String END_GROUP = "[dimension_groups]\n\"minecraft:the_end\" = \"end\"\n";
    private static final String TO_END = "execute in minecraft:the_end run tp @s 0 64 0";

    @TempDir
    Path dir;
    private final List<String> out = new ArrayList<>();
    private MinecraftServer server;

    /**
     * A null config leaves the folder alone, so the service writes its default file on start.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/alternative_realities.toml"), config);
        }
        // Every message the server sends is appended to out.
        server = FabricServer.start(dir, out::add);
    }

    private List<String> type(String line) {
        // Clearing before each line means the copy returned holds only that line's replies;
        // List.copyOf keeps the result stable when out is cleared by the next call.
        out.clear();
        server.console(line);
        return List.copyOf(out);
    }

    private void said(String line, String... expected) {
        assertEquals(List.of(expected), type(line));
    }

    /** Steve holds exactly these slots, at this experience level. */
    private void holds(int level, String... slots) {
        // Slots come in name and stack-text pairs, e.g. holds(5, "inventory.0", "2
        // minecraft:diamond") expects {inventory.0=2 minecraft:diamond, level=5}; an odd number of
        // strings throws ArrayIndexOutOfBoundsException on slots[i + 1].
        Map<String, String> expected = new TreeMap<>(Map.of("level", String.valueOf(level)));
        for (int i = 0; i < slots.length; i += 2) {
            expected.put(slots[i], slots[i + 1]);
        }
        Map<String, String> actual = new TreeMap<>(Map.of("level", String.valueOf(server.player().field_7520)));
        server.player().slots().forEach((slot, stack) -> {
            // Stacks for which method_7960 returns true are left out, so holds(0) means the player
            // holds nothing at all and is at level 0.
            if (!stack.method_7960()) {
                actual.put(slot, stack.toString());
            }
        });
        assertEquals(expected, actual);
    }

    @AfterEach
    void stop() {
        server.halt();
    }

    @Test
    void startWritesTheDefaultConfigAndStopSavesPlayersAndState() throws Exception {
        start(null);
        assertTrue(Files.readString(dir.resolve("config/alternative_realities.toml")).contains("[entry_command_settings]"));
        type("give @s minecraft:diamond 2");
        server.halt();
        // Halting saves the state file as a serialized SaveBlob, read back to check that the
        // normal group kept the diamonds as the first item string.
        try (var input = new ObjectInputStream(Files.newInputStream(dir.resolve("world/data/alternative_realities.dat")))) {
            var blob = (AlternativeRealities.SaveBlob) input.readObject();
            assertEquals("{Count:2b,id:\"minecraft:diamond\"}", blob.saved.get(MinecraftServer.STEVE.getId()).get("normal").items.get(0));
        }
    }

    @Test
    void altrealActionsAnswerWithTheServiceMessages() throws Exception {
        start(null);
        assertEquals("Alternative Realities commands:", type("altreal").get(0));
        assertEquals(type("altreal"), type("altreal help"));
        said("altreal list", "Player: Steve", "Dimension: minecraft:overworld", "Group: normal", "Saved groups: normal",
                "Entry-command groups: normal");
        said("altreal reload", "Alternative Realities config reloaded.");
        type("give @s minecraft:diamond 2");
        said("altreal save", "Saved current state for group normal.");
        type("give @s minecraft:dirt 1");
        // Restore replaces the current inventory with the saved one, so the dirt given after the
        // save is gone and only the diamonds remain.
        said("altreal restore", "Restored saved state for group normal.");
        holds(0, "inventory.0", "2 minecraft:diamond");
        said("altreal reset_kits", "Reset all first-entry command markers for this player.");
        said("altreal run_kit", "Ran entry commands for group normal.");
    }

    @Test
    void changingGroupSwapsEverythingAndRunsEntryCommandsOnce() throws Exception {
        // The end group gets two entry commands using the {dimension}, {player}, {group} and
        // {uuid} placeholders.
        start(END_GROUP + "[entry_commands]\nend = [\"execute in {dimension} run give {player} {group}:token 1\", \"give {uuid} minecraft:bread\"]\n");
        type("give @s minecraft:diamond 2");
        type("item replace entity @s armor.head with minecraft:iron_helmet");
        type("item replace entity @s weapon.offhand with minecraft:shield");
        type("item replace entity @s enderchest.3 with minecraft:gold_ingot 4");
        type("xp add @s 5 levels");
        // Entry-command output comes before the teleport reply; {group} becomes end and {player}
        // becomes Steve, while the command given {uuid} finds no player by that id.
        said(TO_END, "Gave 1 end:token to Steve", "No player was found: " + MinecraftServer.STEVE.getId(),
                "Teleported Steve to minecraft:the_end 0.0 64.0 0.0");
        // Level 0 and a single token show that armor, offhand, ender chest and experience were all
        // swapped out with the inventory.
        holds(0, "inventory.0", "1 end:token");
        // The nether is in the normal group, so everything captured before the trip, including
        // level 5 and the ender chest, comes back.
        type("execute in minecraft:the_nether run tp @s 0 64 0");
        holds(5, "inventory.0", "2 minecraft:diamond", "armor.head", "1 minecraft:iron_helmet",
                "weapon.offhand", "1 minecraft:shield", "enderchest.3", "4 minecraft:gold_ingot");
        // One reply means only the teleport message: the end group's entry commands do not run on
        // a second entry.
        assertEquals(1, type(TO_END).size());
    }

    @Test
    void groupAndConfigCommandsPersistToTheConfigFile() throws Exception {
        start(null);
        Path config = dir.resolve("config/alternative_realities.toml");
        said("altreal group \"minecraft:the_end\" end", "Assigned minecraft:the_end to group end.");
        assertTrue(Files.readString(config).contains("\"minecraft:the_end\" = \"end\""));
        assertTrue(type("altreal group list").contains("minecraft:the_end -> end"));
        said("altreal group reset \"minecraft:the_end\"", "Assigned minecraft:the_end to group normal.");
        said("altreal config set travel_blocking.block_mobs false", "Set travel_blocking.block_mobs = false.");
        assertTrue(Files.readString(config).contains("block_mobs = false"));
        said("altreal config get travel_blocking.block_mobs", "travel_blocking.block_mobs = false");
        // The config list prints twelve lines for the options shown.
        assertEquals(12, type("altreal config list").size());
    }

    @Test
    void skyblockEnterBuildsThePlatformAndLeaveReturns() throws Exception {
        start(null);
        type("execute in minecraft:the_nether run tp @s 5 70 5");
        type("give @s minecraft:diamond 2");
        assertTrue(type("altreal skyblock enter").contains("Entered the Alternative Realities skyblock test dimension."));
        // The level object is kept so the rebuilt block can be checked through it after entering
        // again.
        class_3218 skyblock = server.player().method_51469();
        assertEquals("alternative_realities:skyblock_testing", skyblock.id());
        assertEquals(List.of("minecraft:grass_block", "minecraft:stone", "minecraft:air"),
                List.of(skyblock.blockAt(2, 64, -2), skyblock.blockAt(-3, 63, 3), skyblock.blockAt(3, 64, 3)));
        // Entering swaps in the skyblock group, whose entry commands give 16 bread; the nether
        // diamonds are held aside.
        holds(0, "inventory.0", "16 minecraft:bread");
        // Removing one platform block and entering again shows enter rebuilds the platform each
        // time.
        type("execute in alternative_realities:skyblock_testing run fill 1 64 1 1 64 1 minecraft:air");
        assertTrue(type("altreal skyblock enter").contains("Entered the Alternative Realities skyblock test dimension."));
        assertEquals("minecraft:grass_block", skyblock.blockAt(1, 64, 1));
        assertTrue(type("altreal skyblock enter").contains("Entered the Alternative Realities skyblock test dimension."));
        // Leave teleports back to the exact nether position recorded before entering and then
        // restores the diamonds.
        said("altreal skyblock leave", "Teleported Steve to minecraft:the_nether 5.0 70.0 5.0", "Left the skyblock test dimension.");
        holds(0, "inventory.0", "2 minecraft:diamond");
        said("altreal skyblock leave", "You are not in the skyblock test dimension.");
    }

    @Test
    void deathKeepsTheDeathGroupsBaselineAndARestartRestoresEachGroup() throws Exception {
        start(END_GROUP);
        type("give @s minecraft:diamond 2");
        type(TO_END);
        type("item replace entity @s enderchest.0 with minecraft:emerald");
        type("kill");
        // After the kill the player holds the overworld diamonds again, not the end group's
        // contents.
        holds(0, "inventory.0", "2 minecraft:diamond");
        type(TO_END);
        type("give @s minecraft:dirt 3");
        server.halt();

        // Starting with null keeps the END_GROUP file from before the halt, so the end mapping
        // survives the restart.
        start(null);
        // The player comes back in the end holding the ender-chest emerald from before the death
        // and the dirt given after it.
        holds(0, "enderchest.0", "1 minecraft:emerald", "inventory.0", "3 minecraft:dirt");
        type("execute in minecraft:overworld run tp @s 0 64 0");
        holds(0, "inventory.0", "2 minecraft:diamond");
    }

    @Test
    void completionsOfferDimensionsGroupsAndOptions() throws Exception {
        start(null);
        // A leading ? asks for completions: the group subcommands first, then every loaded
        // dimension id.
        said("?altreal group ", "list", "reset", "alternative_realities:skyblock_testing", "minecraft:overworld",
                "minecraft:the_end", "minecraft:the_nether");
        // After a dimension argument the known group names are offered.
        said("?altreal group \"minecraft:the_end\" ", "alternative_realities:skyblock_testing", "normal");
        assertEquals(11, type("?altreal config get ").size());
    }

    @Test
    void adapterCapturesAppliesAndClearsByTheFlags() throws Exception {
        start(null);
        Fabric1201PlayerStateAdapter adapter = new Fabric1201PlayerStateAdapter();
        class_3222 player = server.player();
        type("give @s minecraft:diamond 2");
        type("item replace entity @s enderchest.1 with minecraft:emerald");
        type("xp add @s 3 levels");
        InventorySnapshot without = adapter.capture(player, false, false);
        // With both flags off, the ender chest list is empty and the level is 0, while items,
        // armor and offhand keep their fixed sizes of 36, 4 and 1.
        assertEquals(List.of(36, 4, 1, 0, 0), List.of(without.items().size(), without.armor().size(),
                without.offhand().size(), without.enderChest().size(), without.experienceLevel()));
        InventorySnapshot with = adapter.capture(player, true, true);
        // An empty slot is encoded as "", so the emerald in ender slot 1 is the second entry.
        assertEquals(List.of("", "{Count:1b,id:\"minecraft:emerald\"}"), with.enderChest().subList(0, 2));
        adapter.clear(player, false, false);
        // clear with both flags off leaves the ender chest and level untouched.
        holds(3, "enderchest.1", "1 minecraft:emerald");
        // Applied with the ender flag on, the empty ender list wipes the emerald, and the "" at
        // index 0 leaves inventory slot 0 empty.
        adapter.apply(player, new InventorySnapshot(List.of("", "{Count:5b,id:\"minecraft:dirt\"}"), null, null,
                List.of(), null, 0, 0, 0), true, false);
        holds(3, "inventory.1", "5 minecraft:dirt");
        // With only the experience flag on, the diamonds and level 3 come back but the ender chest
        // stays as it was.
        adapter.apply(player, with, false, true);
        holds(3, "inventory.0", "2 minecraft:diamond");
        adapter.clear(player, true, true);
        holds(0);
        InventorySnapshot broken = new InventorySnapshot(List.of("{Count:1b"), null, null, null, null, 0, 0, 0);
        // An unterminated stack string makes apply throw.
        assertThrows(Exception.class, () -> adapter.apply(player, broken, false, false));
    }
}
