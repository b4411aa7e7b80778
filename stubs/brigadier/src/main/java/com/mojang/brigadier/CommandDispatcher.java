// Stand-in for Mojang's Brigadier, written from this project's callers: registers command trees,
// parses and runs input against them, and completes partial input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType INCOMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete command"));
    private static final SimpleCommandExceptionType EXPECTED_SPACE =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a space after the argument"));

    private final CommandNode<S> root = new CommandNode<>("", null, null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(root, new StringReader(input), source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Finds the command the input names; of several failed paths, the one that read furthest is reported. */
    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.candidates(reader, source)) {
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                Command<S> command;
                if (!reader.canRead()) {
                    command = child.getCommand();
                    if (command == null) {
                        throw INCOMPLETE.createWithContext(reader);
                    }
                } else if (reader.peek() != ' ') {
                    throw EXPECTED_SPACE.createWithContext(reader);
                } else {
                    reader.skip();
                    command = parse(child, reader, source, childArguments);
                }
                arguments.putAll(childArguments);
                // Takes the first child whose path ends in a command; Brigadier instead parses
                // every candidate and prefers the result that read all input without errors.
                return command;
            } catch (CommandSyntaxException exception) {
                // Keeps the error that read furthest; Brigadier rethrows a node's error only when
                // exactly one was recorded, and otherwise reports an unknown command or argument.
                if (failure == null || exception.getCursor() > failure.getCursor()) {
                    failure = exception;
                }
                reader.setCursor(start);
            }
        }
        throw failure != null ? failure : UNKNOWN.createWithContext(reader);
    }

    /** Completions for the last, partly typed word, from the deepest node the input reaches. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        Map<CommandNode<S>, Map<String, Object>> points = new LinkedHashMap<>();
        int start = completionPoints(root, new StringReader(input), source, new HashMap<>(), points);
        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        Set<String> result = new LinkedHashSet<>();
        points.forEach((node, arguments) -> {
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child.isLiteral()) {
                    if (child.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                        result.add(child.getName());
                    }
                } else if (child.getSuggestions() != null) {
                    try {
                        result.addAll(child.getSuggestions()
                                .getSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder(input, start))
                                .join()
                                .getList());
                    } catch (CommandSyntaxException ignored) {
                        // An argument that cannot complete here offers nothing.
                    }
                }
            }
        });
        // Returns plain strings; Brigadier's Suggestions holds Suggestion objects that each carry
        // a text range.
        return CompletableFuture.completedFuture(new Suggestions(new ArrayList<>(result)));
    }

    private int completionPoints(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                                 Map<CommandNode<S>, Map<String, Object>> points) {
        int start = reader.getCursor();
        int deepest = start;
        Map<CommandNode<S>, Map<String, Object>> deeper = new LinkedHashMap<>();
        for (CommandNode<S> child : node.candidates(reader, source)) {
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() == ' ') {
                    reader.skip();
                    Map<CommandNode<S>, Map<String, Object>> found = new LinkedHashMap<>();
                    int at = completionPoints(child, reader, source, childArguments, found);
                    if (at > deepest) {
                        deepest = at;
                        deeper.clear();
                    }
                    if (at == deepest) {
                        deeper.putAll(found);
                    }
                }
            } catch (CommandSyntaxException ignored) {
                // This child does not read the word; the others may.
            }
            reader.setCursor(start);
        }
        if (deeper.isEmpty()) {
            points.put(node, arguments);
        } else {
            points.putAll(deeper);
        }
        return deepest;
    }
}
