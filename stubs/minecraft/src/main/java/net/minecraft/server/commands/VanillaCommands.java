// Stand-in server: plain versions of the vanilla commands the mod and its users need. Arguments
// are split on spaces; a target is @s or a player name, and teleport also takes @e[type=<entity>].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class VanillaCommands {
    private static final List<String> NAMES = List.of(
            "give", "item", "xp", "kill", "execute", "teleport", "tp", "forceload", "fill", "data", "stop", "summon");

    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : NAMES) {
            // Every command here needs permission level 2, while Minecraft's stop needs level 4.
            dispatcher.register(Commands.m_82127_(name)
                    .requires(source -> source.m_6761_(2))
                    .executes(context -> run(name, "", context.getSource()))
                    .then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                            .executes(context -> run(name, StringArgumentType.getString(context, "arguments"),
                                    context.getSource()))));
        }
    }

    private static int run(String name, String arguments, CommandSourceStack source) throws CommandSyntaxException {
        String[] args = arguments.isBlank() ? new String[0] : arguments.trim().split(" +");
        try {
            switch (name) {
                // The count that Inventory.add returns is ignored, so whatever does not fit is
                // lost; Minecraft's give spawns the rest as items at the player.
                case "give" -> give(source, player(source, args[0]), item(args[1]), count(args, 2));
                case "item" -> replaceItem(source, args);
                case "xp" -> experience(source, args);
                case "kill" -> kill(source, player(source, args.length > 0 ? args[0] : "@s"));
                case "execute" -> {
                    // Only the form in <dimension> run <command> is accepted, while Minecraft's
                    // execute has many more subcommands.
                    return executeIn(source, arguments.trim().split(" +", 4));
                }
                case "teleport", "tp" -> teleport(source, args);
                case "forceload" -> forceload(source, args);
                case "fill" -> fill(source, args);
                case "data" -> data(source, args);
                case "stop" -> {
                    tell(source, "Stopping the server");
                    source.getServer().halt();
                }
                default -> summon(source, args);
            }
            return 1;
        } catch (RuntimeException exception) {
            throw fail("Invalid " + name + " command: " + (arguments.isBlank() ? "arguments missing" : arguments));
        }
    }

    private static void give(CommandSourceStack source, ServerPlayer player, String item, int count) {
        player.m_150109_().add(item, count);
        tell(source, "Gave " + count + " " + item + " to " + player.displayName());
    }

    private static void replaceItem(CommandSourceStack source, String[] args) throws CommandSyntaxException {
        if (!args[0].equals("replace") || !args[1].equals("entity") || !args[4].equals("with")) {
            throw new IllegalArgumentException();
        }
        ServerPlayer player = player(source, args[2]);
        ItemStack stack = new ItemStack(item(args[5]), count(args, 6));
        player.setSlot(args[3], stack);
        tell(source, "Replaced " + args[3] + " of " + player.displayName() + " with " + stack);
    }

    private static void experience(CommandSourceStack source, String[] args) throws CommandSyntaxException {
        if (!args[0].equals("add")) {
            throw new IllegalArgumentException();
        }
        ServerPlayer player = player(source, args[1]);
        int amount = Integer.parseInt(args[2]);
        boolean levels = args.length > 3 && args[3].equals("levels");
        if (levels) {
            player.giveExperienceLevels(amount);
        } else {
            player.giveExperiencePoints(amount);
        }
        tell(source, "Gave " + amount + " experience " + (levels ? "levels" : "points") + " to " + player.displayName());
    }

    private static void kill(CommandSourceStack source, ServerPlayer player) {
        tell(source, "Killed " + player.displayName());
        source.getServer().kill(player);
    }

    private static int executeIn(CommandSourceStack source, String[] parts) throws CommandSyntaxException {
        if (parts.length < 4 || !parts[0].equals("in") || !parts[2].equals("run")) {
            throw new IllegalArgumentException();
        }
        return source.getServer().m_129892_().getDispatcher().execute(parts[3], source.withLevel(level(source, parts[1])));
    }

    private static void teleport(CommandSourceStack source, String[] args) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        double x = Double.parseDouble(args[1]);
        double y = Double.parseDouble(args[2]);
        double z = Double.parseDouble(args[3]);
        for (Entity entity : entities(source, args[0])) {
            String where = level.id() + " " + x + " " + y + " " + z;
            tell(source, source.getServer().teleport(entity, level, x, y, z)
                    ? "Teleported " + entity.displayName() + " to " + where
                    : entity.displayName() + " was kept from travelling to " + where);
        }
    }

    /** Vanilla's forceload add|remove x z [x2 z2], which fails when no chunk changes. */
    private static void forceload(CommandSourceStack source, String[] args) throws CommandSyntaxException {
        // No area limit is checked, while Minecraft's forceload refuses more than 256 chunks at
        // once.
        boolean add = switch (args[0]) {
            case "add" -> true;
            case "remove" -> false;
            default -> throw new IllegalArgumentException();
        };
        int[] c = new int[4];
        for (int i = 0; i < 4; i++) {
            c[i] = Math.floorDiv(Integer.parseInt(args[args.length > 3 ? i + 1 : i % 2 + 1]), 16);
        }
        ServerLevel level = source.getLevel();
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
    private static void fill(CommandSourceStack source, String[] args) throws CommandSyntaxException {
        // Minecraft's fill refuses areas over 32768 blocks, but no such limit applies here.
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) {
            c[i] = Integer.parseInt(args[i]);
        }
        String block = item(args[6]);
        String replaced = null;
        if (args.length > 7) {
            if (!args[7].equals("replace")) {
                throw new IllegalArgumentException();
            }
            replaced = item(args[8]);
        }
        ServerLevel level = source.getLevel();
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
                    BlockPos position = new BlockPos(x, y, z);
                    String present = level.blockAt(position);
                    if ((replaced == null || present.equals(replaced)) && !present.equals(block)) {
                        level.placeBlock(position, block);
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

    private static void data(CommandSourceStack source, String[] args) throws CommandSyntaxException {
        if (!args[0].equals("get") || !args[1].equals("entity")) {
            throw new IllegalArgumentException();
        }
        // Prints a short summary of position, filled slots and experience, where Minecraft prints
        // the entity's full NBT.
        ServerPlayer player = player(source, args[2]);
        tell(source, player.displayName() + " is in " + player.serverLevel().id() + " at "
                + player.m_20185_() + " " + player.m_20186_() + " " + player.m_20189_());
        player.slots().forEach((slot, stack) -> {
            if (!stack.m_41619_()) {
                tell(source, slot + ": " + stack);
            }
        });
        float[] experience = player.syncExperience();
        tell(source, "experience: level " + (int) experience[1] + ", points " + (int) experience[0]
                + ", progress " + experience[2]);
    }

    /**
     * Extra position and NBT arguments are ignored, so the entity always appears at the source's
     * position.
     */
    private static void summon(CommandSourceStack source, String[] args) {
        String type = item(args[0]);
        ServerLevel level = source.getLevel();
        Entity entity = switch (type) {
            case "minecraft:item" -> new ItemEntity(level);
            case "minecraft:arrow" -> new Projectile(type, level);
            default -> new Mob(type, level);
        };
        double[] position = source.position();
        entity.moveTo(level, position[0], position[1], position[2]);
        tell(source, "Summoned " + type + " in " + level.id());
    }

    private static ServerPlayer player(CommandSourceStack source, String target) throws CommandSyntaxException {
        if (target.equals("@s") && source.m_81373_() instanceof ServerPlayer self) {
            return self;
        }
        ServerPlayer player = source.getServer().m_6846_().byName(target);
        if (player == null) {
            throw fail("No player was found: " + target);
        }
        return player;
    }

    private static List<Entity> entities(CommandSourceStack source, String target) throws CommandSyntaxException {
        if (!target.startsWith("@e[type=") || !target.endsWith("]")) {
            return List.of(player(source, target));
        }
        String type = item(target.substring(8, target.length() - 1));
        List<Entity> found = new ArrayList<>();
        source.getServer().levels().forEach(level -> level.entities().stream()
                .filter(entity -> entity.getEncodeId().equals(type))
                .forEach(found::add));
        return found;
    }

    private static ServerLevel level(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerLevel level = source.getServer().getLevel(ResourceKey.m_135785_(Registries.DIMENSION, Identifier.parse(id)));
        if (level == null) {
            throw fail("Unknown dimension: " + id);
        }
        return level;
    }

    private static String item(String id) {
        return Identifier.parse(id.toLowerCase(Locale.ROOT)).toString();
    }

    private static int count(String[] args, int index) {
        return args.length > index ? Integer.parseInt(args[index]) : 1;
    }

    private static void tell(CommandSourceStack source, String message) {
        source.m_288197_(() -> Component.m_237113_(message), false);
    }

    private static CommandSyntaxException fail(String message) {
        return new SimpleCommandExceptionType(Component.m_237113_(message)).create();
    }
}
