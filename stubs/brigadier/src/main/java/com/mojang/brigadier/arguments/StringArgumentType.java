// Stand-in for Mojang's Brigadier, written from this project's callers: string arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** One word, or a quoted string. */
    public static StringArgumentType string() {
        return new StringArgumentType(false);
    }

    /** The rest of the input, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (!greedy) {
            return reader.readString();
        }
        String rest = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return rest;
    }

    /** Quotes the value when {@link #string()} could not read it unquoted. */
    public static String escapeIfRequired(String input) {
        if (!input.isEmpty() && input.chars().allMatch(c -> StringReader.isAllowedInUnquotedString((char) c))) {
            return input;
        }
        return "\"" + input.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
