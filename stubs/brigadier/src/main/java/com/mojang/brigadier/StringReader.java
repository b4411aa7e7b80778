// Stand-in for Mojang's Brigadier, written from this project's callers: a cursor over command text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class StringReader {
    private static final SimpleCommandExceptionType EXPECTED_STRING =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a string"));
    private static final SimpleCommandExceptionType UNCLOSED_QUOTE =
            new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    private static final SimpleCommandExceptionType BAD_ESCAPE =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid escape sequence in quoted string"));

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            skip();
        }
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    /** Letters, digits and {@code _ - . +}; anything else needs quotes. */
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /** Reads a quoted string, or an unquoted one; an empty unquoted string is an error. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || !isQuotedStringStart(peek())) {
            String value = readUnquotedString();
            // Throws on an empty unquoted value; Brigadier's readString returns an empty string
            // there instead.
            if (value.isEmpty()) {
                throw EXPECTED_STRING.createWithContext(this);
            }
            return value;
        }
        char quote = string.charAt(cursor++);
        StringBuilder value = new StringBuilder();
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (c == quote) {
                return value.toString();
            }
            if (c == '\\') {
                if (!canRead() || peek() != quote && peek() != '\\') {
                    throw BAD_ESCAPE.createWithContext(this);
                }
                c = string.charAt(cursor++);
            }
            value.append(c);
        }
        throw UNCLOSED_QUOTE.createWithContext(this);
    }
}
