// Stand-in for Mojang's Brigadier, written from this project's callers: true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    private static final SimpleCommandExceptionType EXPECTED_BOOL =
            new SimpleCommandExceptionType(new LiteralMessage("Expected true or false"));

    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads unquoted text only, so a quoted "true" fails here; Brigadier's readBoolean goes
        // through readString and accepts it.
        String value = reader.readUnquotedString();
        if (!value.equals("true") && !value.equals("false")) {
            reader.setCursor(start);
            throw EXPECTED_BOOL.createWithContext(reader);
        }
        return Boolean.valueOf(value);
    }
}
