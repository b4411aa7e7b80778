/*
 * End-to-end tests of the Fabric 1.21.1 module through FabricServer, with the same start, type,
 * said and holds helpers as the 1.20.1 tests but stack strings in the {count:2,...} form. They
 * check the default config and saved state file, the plain altreal actions, group swaps with
 * one-time entry commands, death and restart handling, and the adapter's flag handling. Each test
 * boots its own server in a temporary folder; tests that halt and start again reuse it to model a
 * restart.
 */
package com.sylaro.alternativerealities.fabric1211;

import com.sylaro.alternativerealities.AlternativeRealities;
import com.sylaro.alternativerealities.core.InventorySnapshot;
import net.fabricmc.loader.impl.FabricServer;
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

class AlternativeRealitiesFabric1211Test {
    private static final String END_GROUP = "[dimension_groups]\n\"minecraft:the_end\" = \"end\"\n";
    private static final String TO_END = "execute in minecraft:the_end run tp @s 0 64 0";

    @TempDir
    Path dir;
    private final List<String> out = new ArrayList<>();
    private MinecraftServer server;

    /**
     * A null config lets the service write its default file.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/alternative_realities.toml"), config);
        }
        // Every server message is collected in out.
        server = FabricServer.start(dir, out::add);
    }

    private List<String> type(String line) {
        // Only the replies to this one line are returned, as a copy that later clears leave
        // intact.
        out.clear();
        server.console(line);
        return List.copyOf(out);
    }

    private void said(String line, String... expected) {
        assertEquals(List.of(expected), type(line));
    }

    /** Steve holds exactly these slots, at this experience level. */
    private void holds(int level, String... slots) {
        // Pairs of slot name and stack text build the expected map next to the level; an odd count
        // throws on slots[i + 1].
        Map<String, String> expected = new TreeMap<>(Map.of("level", String.valueOf(level)));
        for (int i = 0; i < slots.length; i += 2) {
            expected.put(slots[i], slots[i + 1]);
        }
        Map<String, String> actual = new TreeMap<>(Map.of("level", String.valueOf(server.player().field_7520)));
        server.player().slots().forEach((slot, stack) -> {
            // Stacks for which method_7960 returns true are skipped, so holds(0) means an empty
            // player at level 0.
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
        assertTrue(Files.exists(dir.resolve("config/alternative_realities.toml")));
        type("give @s minecraft:diamond 2");
        server.halt();
        // The state file is a serialized SaveBlob, and the normal group's first item is the
        // diamond stack string.
        try (var input = new ObjectInputStream(Files.newInputStream(dir.resolve("world/data/alternative_realities.dat")))) {
            var blob = (AlternativeRealities.SaveBlob) input.readObject();
            assertEquals("{count:2,id:\"minecraft:diamond\"}", blob.saved.get(MinecraftServer.STEVE.getId()).get("normal").items.get(0));
        }
    }

    @Test
    void onlyThePlainAltrealActionsAreRegistered() throws Exception {
        start(null);
        // Exactly these seven actions complete, so no group, config or skyblock subcommands are
        // registered in this module.
        said("?altreal ", "help", "list", "reload", "save", "restore", "reset_kits", "run_kit");
        assertEquals(type("altreal"), type("altreal help"));
        said("altreal list", "Player: Steve", "Dimension: minecraft:overworld", "Group: normal", "Saved groups: normal",
                "Entry-command groups: normal");
        type("give @s minecraft:diamond 2");
        said("altreal save", "Saved current state for group normal.");
        type("give @s minecraft:dirt 1");
        said("altreal restore", "Restored saved state for group normal.");
        // Restore drops the dirt given after the save and brings back the diamonds.
        holds(0, "inventory.0", "2 minecraft:diamond");
        said("altreal reload", "Alternative Realities config reloaded.");
        said("altreal reset_kits", "Reset all first-entry command markers for this player.");
        said("altreal run_kit", "Ran entry commands for group normal.");
    }

    @Test
    void changingGroupSwapsEverythingAndRunsEntryCommandsOnce() throws Exception {
        // The end group has one entry command using {player} and {group}.
        start(END_GROUP + "[entry_commands]\nend = [\"give {player} {group}:token 1\"]\n");
        type("give @s minecraft:diamond 2");
        type("item replace entity @s enderchest.3 with minecraft:gold_ingot 4");
        type("xp add @s 5 levels");
        // The entry command's reply precedes the teleport reply, with {group} replaced by end and
        // {player} by Steve.
        said(TO_END, "Gave 1 end:token to Steve", "Teleported Steve to minecraft:the_end 0.0 64.0 0.0");
        holds(0, "inventory.0", "1 end:token");
        type("execute in minecraft:overworld run tp @s 0 64 0");
        // Returning to the overworld restores level 5 and the ender-chest gold together with the
        // inventory.
        holds(5, "inventory.0", "2 minecraft:diamond", "enderchest.3", "4 minecraft:gold_ingot");
        // Only the teleport reply on the second entry shows the entry command does not run again.
        said(TO_END, "Teleported Steve to minecraft:the_end 0.0 64.0 0.0");
    }

    @Test
    void deathKeepsTheDeathGroupsBaselineAndARestartRestoresEachGroup() throws Exception {
        start(END_GROUP);
        type("give @s minecraft:diamond 2");
        type(TO_END);
        type("item replace entity @s enderchest.0 with minecraft:emerald");
        type("kill");
        // After dying in the end the player holds the overworld diamonds.
        holds(0, "inventory.0", "2 minecraft:diamond");
        type(TO_END);
        type("give @s minecraft:dirt 3");
        server.halt();

        // The END_GROUP file written before the halt is reused.
        start(null);
        // The end group's ender-chest emerald and the dirt given after the death are back after
        // the restart.
        holds(0, "enderchest.0", "1 minecraft:emerald", "inventory.0", "3 minecraft:dirt");
        type("execute in minecraft:overworld run tp @s 0 64 0");
        holds(0, "inventory.0", "2 minecraft:diamond");
    }

    @Test
    void adapterCapturesAppliesAndClearsByTheFlags() throws Exception {
        start(null);
        Fabric1211PlayerStateAdapter adapter = new Fabric1211PlayerStateAdapter();
        class_3222 player = server.player();
        type("item replace entity @s enderchest.1 with minecraft:emerald");
        type("xp add @s 3 levels");
        // With both flags off, capture yields an empty ender list and level 0.
        assertEquals(List.of(0, 0), List.of(adapter.capture(player, false, false).enderChest().size(),
                adapter.capture(player, false, false).experienceLevel()));
        InventorySnapshot with = adapter.capture(player, true, true);
        // Empty ender slots are written as "", so the emerald is the second entry.
        assertEquals(List.of("", "{count:1,id:\"minecraft:emerald\"}"), with.enderChest().subList(0, 2));
        adapter.clear(player, false, false);
        holds(3, "enderchest.1", "1 minecraft:emerald");
        // "{}" is accepted as an empty inventory slot here, and the empty ender list wipes the
        // emerald because the ender flag is on.
        adapter.apply(player, new InventorySnapshot(List.of("{}", "{count:5,id:\"minecraft:dirt\"}"), null, null,
                List.of(), null, 0, 0, 0), true, false);
        holds(3, "inventory.1", "5 minecraft:dirt");
        adapter.clear(player, true, true);
        holds(0);
        // With both flags on, the ender chest and level 3 return after a full clear.
        adapter.apply(player, with, true, true);
        holds(3, "enderchest.1", "1 minecraft:emerald");
        InventorySnapshot broken = new InventorySnapshot(List.of("{count:1"), null, null, null, null, 0, 0, 0);
        // An unterminated stack string makes apply throw.
        assertThrows(Exception.class, () -> adapter.apply(player, broken, false, false));
    }
}
