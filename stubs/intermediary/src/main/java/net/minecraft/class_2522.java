// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls. It reads the SNBT text that class_2487 writes.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class class_2522 {
    /**
     * Every syntax error here gives this one message, while the game's reader names the token it
     * expected.
     */
    private static final SimpleCommandExceptionType MALFORMED =
            new SimpleCommandExceptionType(new LiteralMessage("Malformed compound tag"));
    private static final Pattern NUMBER = Pattern.compile("(-?[0-9]+(?:\\.[0-9]+)?)([bsLfd]?)");

    private class_2522() {
    }

    /** Reads one compound; anything after it is an error. */
    public static class_2487 method_10718(String text) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        class_2487 tag = readCompound(reader);
        reader.skipWhitespace();
        if (reader.canRead()) {
            throw MALFORMED.createWithContext(reader);
        }
        return tag;
    }

    private static class_2487 readCompound(StringReader reader) throws CommandSyntaxException {
        expect(reader, '{');
        class_2487 tag = new class_2487();
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == '}') {
            reader.skip();
            return tag;
        }
        while (true) {
            reader.skipWhitespace();
            String key = reader.readString();
            expect(reader, ':');
            reader.skipWhitespace();
            tag.put(key, readValue(reader));
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != ',') {
                break;
            }
            reader.skip();
        }
        expect(reader, '}');
        return tag;
    }

    private static Object readValue(StringReader reader) throws CommandSyntaxException {
        // Lists and arrays in square brackets are not read here and end in the malformed error,
        // while the game's SNBT reader accepts them.
        if (reader.canRead() && reader.peek() == '{') {
            return readCompound(reader);
        }
        if (reader.canRead() && StringReader.isQuotedStringStart(reader.peek())) {
            return reader.readString();
        }
        String word = reader.readString();
        Matcher number = NUMBER.matcher(word);
        if (!number.matches()) {
            // Here true and false stay strings, while the game's reader turns them into the bytes
            // 1 and 0.
            return word;
        }
        String digits = number.group(1);
        try {
            return switch (number.group(2)) {
                case "b" -> Byte.parseByte(digits);
                case "s" -> Short.parseShort(digits);
                case "L" -> Long.parseLong(digits);
                case "f" -> Float.parseFloat(digits);
                case "d" -> Double.parseDouble(digits);
                default -> digits.contains(".") ? (Object) Double.parseDouble(digits) : (Object) Integer.parseInt(digits);
            };
        } catch (NumberFormatException exception) {
            throw MALFORMED.createWithContext(reader);
        }
    }

    private static void expect(StringReader reader, char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) {
            throw MALFORMED.createWithContext(reader);
        }
        reader.skip();
    }
}
