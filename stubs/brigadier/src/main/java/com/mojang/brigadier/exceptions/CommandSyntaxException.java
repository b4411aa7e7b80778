// Stand-in for Mojang's Brigadier, written from this project's callers: a command that does not parse.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    /** The message and, when known, the input with a | where the error arose. */
    @Override
    public String getMessage() {
        if (input == null) {
            return message.getString();
        }
        return message.getString() + " at position " + cursor + ": " + input.substring(0, cursor) + "|"
                + input.substring(cursor);
    }
}
