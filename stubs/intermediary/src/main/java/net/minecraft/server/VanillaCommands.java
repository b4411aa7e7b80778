// Stand-in server: plain versions of the vanilla commands the mod and its users need, with the same
// output as the Mojang-named stand-in server's. Arguments are split on spaces; a target is @s or a
// player name.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import java.util.List;
import java.util.Locale;

public final class VanillaCommands {
    private static final List<String> NAMES = List.of(
            "give", "item", "xp", "kill", "execute", "teleport", "tp", "forceload", "fill", "data", "stop");

    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        for (String name : NAMES) {
            // Each command takes its arguments as one greedy string, so, unlike vanilla's typed
            // arguments, nothing after the command name is suggested. Every command here, stop
            // included, needs permission level 2, where vanilla's stop needs 4.
            dispatcher.register(class_2170.method_9247(name)
                    .requires(source -> source.method_9259(2))
                    .executes(context -> run(name, "", context.getSource()))
                    .then(class_2170.method_9244("arguments", StringArgumentType.greedyString())
                            .executes(context -> run(name, StringArgumentType.getString(context, "arguments"),
                                    context.getSource()))));
        }
    }

    private static int run(String name, String arguments, class_2168 source) throws CommandSyntaxException {
        String[] args = arguments.isBlank() ? new String[0] : arguments.trim().split(" +");
        try {
            switch (name) {
                case "give" -> give(source, player(source, args[0]), item(args[1]), count(args, 2));
                case "item" -> replaceItem(source, args);
                case "xp" -> experience(source, args);
                case "kill" -> kill(source, player(source, args.length > 0 ? args[0] : "@s"));
                case "execute" -> {
                    return executeIn(source, arguments.trim().split(" +", 4));
                }
                case "teleport", "tp" -> teleport(source, args);
                case "forceload" -> forceload(source, args);
                case "fill" -> fill(source, args);
                case "data" -> data(source, args);
                default -> {
                    tell(source, "Stopping the server");
                    server(source).halt();
                }
            }
            return 1;
        } catch (RuntimeException exception) {
            throw fail("Invalid " + name + " command: " + (arguments.isBlank() ? "arguments missing" : arguments));
        }
    }

    private static void give(class_2168 source, class_3222 player, String item, int count) {
        player.method_31548().add(item, count);
        tell(source, "Gave " + count + " " + item + " to " + name(player));
    }

    private static void replaceItem(class_2168 source, String[] args) throws CommandSyntaxException {
        // Only item replace entity ... with ... is read here; vanilla's item modify and item
        // replace block fail.
        if (!args[0].equals("replace") || !args[1].equals("entity") || !args[4].equals("with")) {
            throw new IllegalArgumentException();
        }
        class_3222 player = player(source, args[2]);
        class_1799 stack = new class_1799(item(args[5]), count(args, 6));
        player.setSlot(args[3], stack);
        tell(source, "Replaced " + args[3] + " of " + name(player) + " with " + stack);
    }

    private static void experience(class_2168 source, String[] args) throws CommandSyntaxException {
        // Only xp add is read here; vanilla's xp set and xp query fail.
        if (!args[0].equals("add")) {
            throw new IllegalArgumentException();
        }
        class_3222 player = player(source, args[1]);
        int amount = Integer.parseInt(args[2]);
        boolean levels = args.length > 3 && args[3].equals("levels");
        if (levels) {
            player.giveExperienceLevels(amount);
        } else {
            player.giveExperiencePoints(amount);
        }
        tell(source, "Gave " + amount + " experience " + (levels ? "levels" : "points") + " to " + name(player));
    }

    private static void kill(class_2168 source, class_3222 player) {
        tell(source, "Killed " + name(player));
        server(source).kill(player);
    }

    private static int executeIn(class_2168 source, String[] parts) throws CommandSyntaxException {
        // Only execute in <dimension> run <command> is accepted; vanilla's other subcommands, such
        // as as, at and positioned, fail here.
        if (parts.length < 4 || !parts[0].equals("in") || !parts[2].equals("run")) {
            throw new IllegalArgumentException();
        }
        return server(source).method_3734().dispatcher().execute(parts[3], source.withLevel(level(source, parts[1])));
    }

    private static void teleport(class_2168 source, String[] args) throws CommandSyntaxException {
        // The first word is always taken as a player name, so tp with coordinates alone, which
        // moves the source in vanilla, fails here. Relative ~ coordinates fail as well.
        class_3222 player = player(source, args[0]);
        class_3218 level = source.level();
        double x = Double.parseDouble(args[1]);
        double y = Double.parseDouble(args[2]);
        double z = Double.parseDouble(args[3]);
        server(source).teleport(player, level, x, y, z);
        tell(source, "Teleported " + name(player) + " to " + level.id() + " " + x + " " + y + " " + z);
    }

    /** Vanilla's forceload add|remove x z [x2 z2], which fails when no chunk changes. */
    private static void forceload(class_2168 source, String[] args) throws CommandSyntaxException {
        // Vanilla's forceload query is not handled and fails here.
        boolean add = switch (args[0]) {
            case "add" -> true;
            case "remove" -> false;
            default -> throw new IllegalArgumentException();
        };
        int[] c = new int[4];
        for (int i = 0; i < 4; i++) {
            c[i] = Math.floorDiv(Integer.parseInt(args[args.length > 3 ? i + 1 : i % 2 + 1]), 16);
        }
        class_3218 level = source.level();
        int changed = 0;
        for (int chunkX = Math.min(c[0], c[2]); chunkX <= Math.max(c[0], c[2]); chunkX++) {
            for (int chunkZ = Math.min(c[1], c[3]); chunkZ <= Math.max(c[1], c[3]); chunkZ++) {
                changed += level.setChunkForced(chunkX, chunkZ, add) ? 1 : 0;
            }
        }
        if (changed == 0) {
            throw fail(add ? "No chunks were marked for force loading" : "No chunks were removed from force loading");
        }
        tell(source, (add ? "Marked " : "Unmarked ") + changed + " chunks in " + level.id()
                + (add ? " to be force loaded" : " as force loaded"));
    }

    /** Vanilla's fill, which fails when part of the area is not loaded or no block changes. */
    private static void fill(class_2168 source, String[] args) throws CommandSyntaxException {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) {
            c[i] = Integer.parseInt(args[i]);
        }
        String block = item(args[6]);
        String replaced = null;
        if (args.length > 7) {
            // Only the replace mode is read here; vanilla's destroy, hollow, keep and outline
            // modes fail.
            if (!args[7].equals("replace")) {
                throw new IllegalArgumentException();
            }
            replaced = item(args[8]);
        }
        class_3218 level = source.level();
        for (int chunkX = Math.floorDiv(Math.min(c[0], c[3]), 16); chunkX <= Math.floorDiv(Math.max(c[0], c[3]), 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(Math.min(c[2], c[5]), 16); chunkZ <= Math.floorDiv(Math.max(c[2], c[5]), 16); chunkZ++) {
                if (!level.isLoaded(chunkX, chunkZ)) {
                    throw fail("That position is not loaded");
                }
            }
        }
        int filled = 0;
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                    String present = level.blockAt(x, y, z);
                    if ((replaced == null || present.equals(replaced)) && !present.equals(block)) {
                        level.placeBlock(x, y, z, block);
                        filled++;
                    }
                }
            }
        }
        if (filled == 0) {
            throw fail("No blocks were filled");
        }
        tell(source, "Filled " + filled + " blocks in " + level.id());
    }

    private static void data(class_2168 source, String[] args) throws CommandSyntaxException {
        if (!args[0].equals("get") || !args[1].equals("entity")) {
            throw new IllegalArgumentException();
        }
        class_3222 player = player(source, args[2]);
        // Prints a plain summary of position, non-empty slots and experience instead of vanilla's
        // full entity data.
        tell(source, name(player) + " is in " + player.method_51469().id() + " at "
                + player.method_23317() + " " + player.method_23318() + " " + player.method_23321());
        player.slots().forEach((slot, stack) -> {
            if (!stack.method_7960()) {
                tell(source, slot + ": " + stack);
            }
        });
        tell(source, "experience: level " + player.field_7520 + ", points " + player.field_7495
                + ", progress " + player.field_7510);
    }

    private static MinecraftServer server(class_2168 source) {
        return source.level().server();
    }

    private static String name(class_3222 player) {
        return player.method_7334().getName();
    }

    private static class_3222 player(class_2168 source, String target) throws CommandSyntaxException {
        if (target.equals("@s") && source.method_9228() instanceof class_3222 self) {
            return self;
        }
        class_3222 player = server(source).method_3760().byName(target);
        if (player == null) {
            throw fail("No player was found: " + target);
        }
        return player;
    }

    private static class_3218 level(class_2168 source, String id) throws CommandSyntaxException {
        class_3218 level = server(source).getLevel(class_2960.read(id).toString());
        if (level == null) {
            throw fail("Unknown dimension: " + id);
        }
        return level;
    }

    private static String item(String id) {
        return class_2960.read(id.toLowerCase(Locale.ROOT)).toString();
    }

    private static int count(String[] args, int index) {
        return args.length > index ? Integer.parseInt(args[index]) : 1;
    }

    private static void tell(class_2168 source, String message) {
        source.method_9226(() -> class_2561.method_43470(message), false);
    }

    private static CommandSyntaxException fail(String message) {
        return new SimpleCommandExceptionType(class_2561.method_43470(message)).create();
    }
}
