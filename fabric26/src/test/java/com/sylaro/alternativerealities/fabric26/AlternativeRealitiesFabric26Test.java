/*
 * End-to-end tests of the Fabric 26 module through FabricServer, with no config written in
 * advance: groups are assigned with the altreal group command after the server writes its default
 * file. type returns only the replies to one console line, and steve maps every non-empty slot and
 * the experience level so whole states can be compared. The tests cover the default entry
 * commands, quoted dimension arguments and completions, the skyblock dimension, death and restart
 * handling, and a malformed separate-group tag file.
 */
package com.sylaro.alternativerealities.fabric26;

import net.fabricmc.loader.impl.FabricServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlternativeRealitiesFabric26Test {
    private static final String SKYBLOCK = "alternative_realities:skyblock_testing";

    @TempDir
    Path dir;
    private final List<String> out = new ArrayList<>();
    private MinecraftServer server;

    private void start() throws Exception {
        server = FabricServer.start(dir, out::add);
    }

    private List<String> type(String line) {
        out.clear();
        server.console(line);
        return List.copyOf(out);
    }

    private Map<String, String> steve() {
        Map<String, String> state = new TreeMap<>();
        // Only non-empty stacks are recorded, and level is always present, so an empty player maps
        // to {level=0}.
        server.player().slots().forEach((slot, stack) -> {
            if (!stack.isEmpty()) {
                state.put(slot, stack.toString());
            }
        });
        state.put("level", String.valueOf(server.player().experienceLevel));
        return state;
    }

    @AfterEach
    void stop() {
        server.halt();
    }

    @Test
    void startWritesTheConfigAndStopSavesTheState() throws Exception {
        start();
        assertTrue(Files.readString(dir.resolve("config/alternative_realities.toml")).contains("[dimension_groups]"));
        server.halt();
        // Halting must write a non-empty state file.
        assertTrue(Files.size(dir.resolve("world/data/alternative_realities.dat")) > 0);
    }

    @Test
    void altrealActionsAnswerWithTheServiceMessages() throws Exception {
        start();
        assertEquals(type("altreal"), type("altreal help"));
        // Index 3 of the list output is the saved-groups line.
        assertEquals("Saved groups: normal", type("altreal list").get(3));
        assertEquals(List.of("Alternative Realities config reloaded."), type("altreal reload"));
        type("give @s minecraft:diamond 2");
        assertEquals(List.of("Saved current state for group normal."), type("altreal save"));
        type("give @s minecraft:dirt 1");
        assertEquals(List.of("Restored saved state for group normal."), type("altreal restore"));
        // Restore replaced the inventory with the saved diamonds, dropping the dirt.
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "0"), steve());
        assertEquals(List.of("Reset all first-entry command markers for this player."), type("altreal reset_kits"));
        assertEquals(List.of("Ran entry commands for group normal."), type("altreal run_kit"));
    }

    @Test
    void changingGroupSwapsEverythingAndRunsEntryCommandsOnce() throws Exception {
        start();
        type("altreal group \"minecraft:the_end\" end");
        type("give @s minecraft:diamond 2");
        type("item replace entity @s armor.chest with minecraft:iron_chestplate");
        type("item replace entity @s weapon.offhand with minecraft:shield");
        type("item replace entity @s enderchest.3 with minecraft:gold_ingot 4");
        type("xp add @s 5 levels");
        // The full overworld state is kept so the return trip can be compared with it as a whole.
        Map<String, String> overworld = steve();
        assertEquals(List.of("Gave 16 minecraft:bread to Steve", "Teleported Steve to minecraft:the_end 0.0 64.0 0.0"),
                type("execute in minecraft:the_end run tp @s 0 64 0"));
        assertEquals(Map.of("inventory.0", "16 minecraft:bread", "level", "0"), steve());
        // The nether shares the normal group, so the saved overworld state returns unchanged.
        type("execute in minecraft:the_nether run tp @s 0 64 0");
        assertEquals(overworld, steve());
        type("execute in minecraft:the_end run tp @s 0 64 0");
        // The end group's saved state still holds the bread from the first entry.
        assertEquals(Map.of("inventory.0", "16 minecraft:bread", "level", "0"), steve());
    }

    @Test
    void groupAndConfigCommandsTakeQuotedDimensionIdsAndPersist() throws Exception {
        start();
        assertEquals(List.of("Assigned minecraft:the_end to group end."), type("altreal group \"minecraft:the_end\" end"));
        assertTrue(Files.readString(dir.resolve("config/alternative_realities.toml")).contains("\"minecraft:the_end\" = \"end\""));
        assertEquals(List.of("Assigned minecraft:the_end to group normal."), type("altreal group reset \"minecraft:the_end\""));
        // Without quotes the colon stops the argument: "altreal group " is 14 characters and
        // "minecraft" 9 more, so parsing fails at position 23, shown by the bar.
        assertEquals(List.of("Expected a space after the argument at position 23: altreal group minecraft|:the_end end"),
                type("altreal group minecraft:the_end end"));
        assertEquals(List.of("Set inventory.group_specific_xp = false."), type("altreal config set inventory.group_specific_xp false"));
        assertEquals(List.of("inventory.group_specific_xp = false"), type("altreal config get inventory.group_specific_xp"));
        assertEquals(List.of("Unknown config option: nope"), type("altreal config set nope true"));
    }

    @Test
    void skyblockIsBuiltThroughTheLevelAndLeaveReturns() throws Exception {
        start();
        type("execute in minecraft:the_nether run tp @s 5 70 5");
        // Index 2 holds the entered message, after two earlier replies.
        assertEquals("Entered the Alternative Realities skyblock test dimension.", type("altreal skyblock enter").get(2));
        assertEquals(List.of("minecraft:grass_block", "minecraft:stone"), List.of(
                server.player().serverLevel().blockAt(new BlockPos(0, 64, 0)),
                server.player().serverLevel().blockAt(new BlockPos(3, 63, 3))));
        assertEquals(List.of("Teleported Steve to minecraft:the_nether 5.0 70.0 5.0", "Left the skyblock test dimension."),
                type("altreal skyblock leave"));
        assertEquals(List.of("You are not in the skyblock test dimension."), type("altreal skyblock leave"));
    }

    @Test
    void deathKeepsTheDeathGroupsBaselineAndARestartRestoresEachGroup() throws Exception {
        start();
        type("altreal group \"minecraft:the_end\" end");
        type("give @s minecraft:diamond 2");
        type("execute in minecraft:the_end run tp @s 0 64 0");
        type("kill");
        // After dying in the end the player holds the overworld diamonds.
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "0"), steve());
        type("execute in minecraft:the_end run tp @s 0 64 0");
        // The end group comes back empty after the death.
        assertEquals(Map.of("level", "0"), steve());
        type("give @s minecraft:dirt 3");
        server.halt();

        start();
        type("execute in minecraft:overworld run tp @s 0 64 0");
        // After the restart, going to the overworld still restores the diamonds saved before the
        // death.
        assertEquals(Map.of("inventory.0", "2 minecraft:diamond", "level", "0"), steve());
    }

    @Test
    void completionsAreQuotedSoThatATakenOneParses() throws Exception {
        start();
        List<String> dimensions = type("?altreal group min");
        // Dimension completions are quoted, and each one, typed back in, is accepted by the group
        // command.
        assertEquals(List.of("\"minecraft:overworld\"", "\"minecraft:the_end\"", "\"minecraft:the_nether\""), dimensions);
        for (String dimension : dimensions) {
            assertTrue(type("altreal group " + dimension + " normal").get(0).startsWith("Assigned minecraft:"));
        }
        assertEquals(List.of("\"" + SKYBLOCK + "\"", "normal"), type("?altreal group \"minecraft:the_end\" "));
        // A partial option name completes to the single matching option.
        assertEquals(List.of("entry_commands.run_once"), type("?altreal config get entry_commands.r"));
    }

    @Test
    void theSeparateGroupTagFallsBackToTheTagFiles() throws Exception {
        Path pack = dir.resolve("world/datapacks/broken/data/alternative_realities/tags/dimension/separate_group.json");
        Files.createDirectories(pack.getParent());
        // The datapack's separate_group tag file holds only an opening brace and cannot be parsed.
        Files.writeString(pack, "{");
        start();
        // Even so, the skyblock dimension is still listed under a group named by its own id.
        assertTrue(type("altreal group list").contains(SKYBLOCK + " -> " + SKYBLOCK));
    }
}
