package com.sylaro.alternativerealities.fabric26;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.sylaro.alternativerealities.core.DimensionGroupCommands;

import java.util.concurrent.CompletableFuture;

/**
 * Completes StringArgumentType.string() arguments: the values that match what is typed, quoted
 * where string() needs quotes, so that a taken suggestion parses.
 */
final class StringArgumentSuggestions {
    private StringArgumentSuggestions() {
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        return DimensionGroupCommands.suggest(values, builder, true);
    }
}
