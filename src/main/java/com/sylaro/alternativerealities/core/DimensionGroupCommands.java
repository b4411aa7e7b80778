/*
 * Builds the Brigadier `group` subtree for listing, resetting and assigning dimension groups,
 * handing each action to AlternativeRealitiesService and passing its message lines to a
 * caller-supplied reply function. The reset and assignment branches each take one greedy string,
 * which parseDimension and parseAssignment split themselves with a StringReader. Quoted tokens
 * therefore follow Brigadier string rules, and a bare dimension id gets the `minecraft:`
 * namespace. Suggestions run the same tokenizer to tell whether the cursor is in the dimension or
 * the group position. `suggest` then filters candidates by a case-insensitive prefix with
 * surrounding quotes removed.
 */
package com.sylaro.alternativerealities.core;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/** Implements the dimension-group command surface shared by the loader entrypoints. */
public final class DimensionGroupCommands {
    /**
     * Thrown by readToken when only whitespace, or nothing, is left where a token is required.
     */
    private static final SimpleCommandExceptionType USAGE =
            new SimpleCommandExceptionType(new LiteralMessage("Usage: /altreal group <dimension> <group>"));
    /**
     * Thrown by requireEnd when text follows the last expected token; an unquoted `overworld my
     * group` fails here because the group token stops at the first space.
     */
    private static final SimpleCommandExceptionType EXTRA_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Unexpected extra argument; quote group names that contain spaces."));
    /**
     * Thrown when a closing quote is directly followed by a non-whitespace character, as in
     * `"end"x`.
     */
    private static final SimpleCommandExceptionType EXPECTED_SPACE =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a space between arguments."));

    private DimensionGroupCommands() {
    }

    /**
     * Builds the shared {@code group} command subtree.
     *
     * <p>Dimension and group are read from one greedy argument so the suggester can complete both positions.</p>
     */
    public static <S> LiteralArgumentBuilder<S> build(AlternativeRealitiesService runtime,
                                                      Predicate<S> permitted,
                                                      BiFunction<S, List<String>, Integer> reply) {
        // The `requires` predicate gates every branch below, so list, reset and assignment all
        // share one permission check.
        return LiteralArgumentBuilder.<S>literal("group")
                .requires(permitted)
                .then(LiteralArgumentBuilder.<S>literal("list")
                        .executes(context -> reply.apply(context.getSource(), runtime.listDimensionGroups())))
                .then(LiteralArgumentBuilder.<S>literal("reset")
                        .then(RequiredArgumentBuilder.<S, String>argument("dimension", StringArgumentType.greedyString())
                                .suggests((context, builder) -> suggestDimensions(runtime.loadedDimensionIds(), builder))
                                .executes(context -> reply.apply(context.getSource(),
                                        runtime.resetDimensionGroup(parseDimension(
                                                StringArgumentType.getString(context, "dimension")))))))
                .then(RequiredArgumentBuilder.<S, String>argument(
                        "dimension_and_group",
                        StringArgumentType.greedyString())
                        .suggests((context, builder) -> suggestAssignment(runtime, builder))
                        .executes(context -> {
                            // Parsing happens at execution time, so a CommandSyntaxException from
                            // the custom tokenizer reaches the player as a normal command error.
                            Assignment assignment =
                                    parseAssignment(StringArgumentType.getString(context, "dimension_and_group"));
                            return reply.apply(context.getSource(),
                                    runtime.setDimensionGroup(assignment.dimension(), assignment.group()));
                        }));
    }

    /** Splits the dimension token from its group token, preserving quoted Minecraft string syntax. */
    static Assignment parseAssignment(String input) throws CommandSyntaxException {
        // Example: `end "my group"` reads `end`, then the quoted `my group`, then passes
        // requireEnd, giving (`minecraft:end`, `my group`).
        StringReader reader = new StringReader(input);
        String dimension = readToken(reader);
        reader.skipWhitespace();
        String group = readToken(reader);
        requireEnd(reader);
        return new Assignment(canonicalDimension(dimension), group);
    }

    /**
     * Parses the one dimension token accepted by {@code /altreal group reset}.
     */
    static String parseDimension(String input) throws CommandSyntaxException {
        // Reset takes exactly one token, so `the_nether extra` fails with EXTRA_ARGUMENT.
        StringReader reader = new StringReader(input);
        String dimension = readToken(reader);
        requireEnd(reader);
        return canonicalDimension(dimension);
    }

    /**
     * Only the presence of a colon is checked: `end` becomes `minecraft:end`, while `mymod:sky` is
     * returned unchanged.
     */
    private static String canonicalDimension(String id) {
        return id.contains(":") ? id : "minecraft:" + id;
    }

    /**
     * Unquoted tokens are scanned by hand up to whitespace rather than with readUnquotedString,
     * which would stop at the `:` in `minecraft:overworld`.
     */
    private static String readToken(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw USAGE.createWithContext(reader);
        }
        // readString handles the quote characters and backslash escapes and leaves the cursor just
        // past the closing quote.
        if (StringReader.isQuotedStringStart(reader.peek())) {
            String token = reader.readString();
            if (reader.canRead() && !Character.isWhitespace(reader.peek())) {
                throw EXPECTED_SPACE.createWithContext(reader);
            }
            return token;
        }
        // After the whitespace skip and the canRead check, this loop consumes at least one
        // character, so an unquoted token is never empty.
        int start = reader.getCursor();
        while (reader.canRead() && !Character.isWhitespace(reader.peek())) {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    /**
     * Trailing whitespace is allowed; only a further non-whitespace character is rejected.
     */
    private static void requireEnd(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (reader.canRead()) {
            throw EXTRA_ARGUMENT.createWithContext(reader);
        }
    }

    /**
     * `getRemaining` is the text after the argument start. With `overworld gr`, the cursor sits at
     * 9 after the first token; skipping the space moves it to 10, and groups are offered from
     * start+10 and filtered by `gr`.
     */
    private static CompletableFuture<Suggestions> suggestAssignment(
            AlternativeRealitiesService runtime,
            SuggestionsBuilder builder) {
        StringReader reader = new StringReader(builder.getRemaining());
        try {
            readToken(reader);
            // With no text after the first token, for example `overwor`, the user is still typing
            // the dimension, so control falls through to dimension suggestions.
            if (reader.canRead()) {
                reader.skipWhitespace();
                SuggestionsBuilder groups = builder.createOffset(builder.getStart() + reader.getCursor());
                // Group names are always escaped when needed, because the assignment parser reads
                // an unquoted group only up to the next space.
                return suggest(runtime.configuredGroupIds(), groups, true);
            }
        } catch (CommandSyntaxException ignored) {
            // Keep completing the dimension token when the reader cannot safely split it yet.
        }
        // An unterminated quote such as `"minecraft:ov` makes readString throw, and this path then
        // offers quoted dimension ids.
        return suggestDimensions(runtime.loadedDimensionIds(), builder);
    }

    private static CompletableFuture<Suggestions> suggestDimensions(
            Iterable<String> values,
            SuggestionsBuilder builder) {
        // Dimension ids are quoted only when the user opened a quote, since readToken accepts an
        // unquoted id containing a colon.
        return suggest(values, builder, builder.getRemaining().startsWith("\""));
    }

    /** Offers the values that start with what is typed, quoted where a string argument needs it when quote is set. */
    public static CompletableFuture<Suggestions> suggest(
            Iterable<String> values,
            SuggestionsBuilder builder,
            boolean quote) {
        // Up to one leading and one trailing quote are removed, escaped quotes and backslashes are
        // unescaped, and the result is lowercased. `"My \"G` becomes `my "g`, matching a value `My
        // "Group"`.
        String prefix = builder.getRemaining();
        if (prefix.startsWith("\"")) {
            prefix = prefix.substring(1);
        }
        if (prefix.endsWith("\"")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        prefix = prefix.replace("\\\"", "\"").replace("\\\\", "\\").toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                // escapeIfRequired wraps a value in quotes only when it holds characters outside
                // Brigadier's unquoted set.
                builder.suggest(quote ? StringArgumentType.escapeIfRequired(value) : value);
            }
        }
        return builder.buildFuture();
    }

    /** A parsed dimension and target-group pair. */
    record Assignment(String dimension, String group) {
    }
}
