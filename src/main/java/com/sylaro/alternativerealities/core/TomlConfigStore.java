/*
 * Loads the TOML file into an AlternativeRealitiesConfig and writes single changes back to it.
 * Each operation begins with read(), which first writes a full default file when none exists, so
 * load, saveDimensionConfiguration and setBooleanOption always work on a parsed tree. Updates set
 * keys in that tree and write the whole tree back. Any missing flag, or a missing [entry_commands]
 * table, falls back to AlternativeRealitiesConfig.defaults(). A value of the wrong type, a parse
 * failure or a write failure surfaces as an IOException naming the file.
 */
package com.sylaro.alternativerealities.core;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the configuration in one TOML file, alternative_realities.toml. Each boolean option lives
 * under its RuntimeConfigOption section and key, [dimension_groups] maps dimension ids to groups
 * and [entry_commands] maps groups, and "default", to command lists.
 */
final class TomlConfigStore {
    static final String FILE_NAME = "alternative_realities.toml";
    private static final String DIMENSION_GROUPS = "dimension_groups";
    private static final String ENTRY_COMMANDS = "entry_commands";

    private final Path file;

    /**
     * Only resolves the path; nothing is read or created until the first operation.
     */
    TomlConfigStore(Path configDirectory) {
        this.file = configDirectory.resolve(FILE_NAME);
    }

    /**
     * Writes the defaults first when the file is missing. A dimension the file does not map takes
     * its suggested group. With the registry option on, every known dimension the file does not
     * map yet is written into [dimension_groups].
     */
    AlternativeRealitiesConfig load(Collection<String> knownDimensions, Map<String, String> suggestedGroups)
            throws IOException {
        // May create the file with defaults before parsing it.
        CommentedConfig toml = read();
        Map<String, String> fileGroups = new LinkedHashMap<>();
        // A missing [dimension_groups] table gives no entries, while a key that is not a table
        // throws.
        for (Map.Entry<String, Object> entry : section(toml, DIMENSION_GROUPS).entrySet()) {
            // Every value must be a TOML string; for example, dimension_groups "x" = 5 fails with
            // "... dimension_groups \"x\" must be a group name".
            if (!(entry.getValue() instanceof String group)) {
                throw invalid(DIMENSION_GROUPS + " \"" + entry.getKey() + "\"", "a group name");
            }
            fileGroups.put(entry.getKey(), group);
        }
        // Entries from the file override the suggestions: suggested {a: x, b: y} with file {b: z}
        // gives {a: x, b: z}.
        Map<String, String> groups = new LinkedHashMap<>(suggestedGroups);
        groups.putAll(fileGroups);
        if (flag(toml, RuntimeConfigOption.WRITE_DIMENSION_REGISTRY)) {
            // Filters on fileGroups, not groups, so a dimension known only through a suggestion is
            // still written out; sorting adds the new keys alphabetically.
            List<String> unmapped = knownDimensions.stream().filter(id -> !fileGroups.containsKey(id)).sorted().toList();
            for (String dimension : unmapped) {
                // A dimension keeps its suggested group and gets "normal" only when it has no
                // suggestion either.
                groups.putIfAbsent(dimension, "normal");
                toml.set(List.of(DIMENSION_GROUPS, dimension), groups.get(dimension));
            }
            // The file is rewritten only when something was added, so a load with nothing new
            // leaves it untouched.
            if (!unmapped.isEmpty()) {
                write(toml);
            }
        }
        Map<String, List<String>> commands = new LinkedHashMap<>();
        // A present but empty [entry_commands] table yields no commands at all, unlike an absent
        // table, which takes the defaults.
        if (toml.contains(ENTRY_COMMANDS)) {
            for (Map.Entry<String, Object> entry : section(toml, ENTRY_COMMANDS).entrySet()) {
                if (!(entry.getValue() instanceof List<?> list)) {
                    throw invalid(ENTRY_COMMANDS + " \"" + entry.getKey() + "\"", "a list of commands");
                }
                // Each element becomes text through String.valueOf, so a number 5 in the list is
                // read as the command "5".
                commands.put(entry.getKey(), list.stream().map(String::valueOf).toList());
            }
        } else {
            commands.putAll(AlternativeRealitiesConfig.defaults().entryCommands());
        }
        return new AlternativeRealitiesConfig(
                flag(toml, RuntimeConfigOption.BLOCK_ITEM_ENTITIES),
                flag(toml, RuntimeConfigOption.BLOCK_MOBS),
                flag(toml, RuntimeConfigOption.BLOCK_PROJECTILES),
                flag(toml, RuntimeConfigOption.WRITE_DIMENSION_REGISTRY),
                flag(toml, RuntimeConfigOption.GROUP_SPECIFIC_XP),
                flag(toml, RuntimeConfigOption.LOCALIZE_ENDER_CHEST),
                flag(toml, RuntimeConfigOption.ENTRY_COMMANDS_ENABLED),
                flag(toml, RuntimeConfigOption.ENTRY_COMMANDS_RUN_ONCE),
                flag(toml, RuntimeConfigOption.ENTRY_COMMANDS_OPERATOR_PERMISSION),
                flag(toml, RuntimeConfigOption.ENTRY_COMMANDS_SAVE_AFTER),
                flag(toml, RuntimeConfigOption.ENTRY_COMMANDS_EXISTING_SNAPSHOT),
                groups,
                commands);
    }

    /**
     * Writes every dimension group of the config, keeping the rest of the file.
     */
    void saveDimensionConfiguration(AlternativeRealitiesConfig config) throws IOException {
        // Re-reads the file so that keys the config does not hold, and edits made since load, are
        // kept; only the config's dimensions are overwritten.
        CommentedConfig toml = read();
        // The TreeMap feeds dimensions in sorted order, so any new keys are added alphabetically.
        new TreeMap<>(config.dimensionGroups())
                .forEach((dimension, group) -> toml.set(List.of(DIMENSION_GROUPS, dimension), group));
        write(toml);
    }

    void setBooleanOption(RuntimeConfigOption option, boolean value) throws IOException {
        // Read, set one key, then write, so the rest of the file survives; the file ends up with
        // this option even if it lacked it before.
        CommentedConfig toml = read();
        toml.set(List.of(option.section(), option.key()), value);
        write(toml);
    }

    private CommentedConfig read() throws IOException {
        if (!Files.exists(file)) {
            write(defaults());
        }
        // A LinkedHashMap keeps keys in the order the file lists them, so the next write keeps
        // that order.
        CommentedConfig toml = TomlFormat.newConfig(LinkedHashMap::new);
        try (Reader reader = Files.newBufferedReader(file)) {
            new TomlParser().parse(reader, toml, ParsingMode.REPLACE);
        } catch (ParsingException exception) {
            // TomlParser reports bad syntax with the unchecked ParsingException; wrapping it lets
            // callers handle a single IOException type.
            throw new IOException("Could not parse " + file, exception);
        }
        return toml;
    }

    private void write(CommentedConfig toml) throws IOException {
        // Creates the config directory when it is missing, so the first default write succeeds.
        Files.createDirectories(file.getParent());
        try {
            // REPLACE overwrites the whole file with the tree as it is now.
            new TomlWriter().write(toml, file, WritingMode.REPLACE);
        } catch (WritingException exception) {
            throw new IOException("Could not write " + file, exception);
        }
    }

    private static CommentedConfig defaults() {
        AlternativeRealitiesConfig defaults = AlternativeRealitiesConfig.defaults();
        CommentedConfig toml = TomlFormat.newConfig(LinkedHashMap::new);
        // Writes every option with its default value, so a fresh file lists every flag.
        for (RuntimeConfigOption option : RuntimeConfigOption.values()) {
            toml.set(List.of(option.section(), option.key()), option.value(defaults));
        }
        new TreeMap<>(defaults.dimensionGroups())
                .forEach((dimension, group) -> toml.set(List.of(DIMENSION_GROUPS, dimension), group));
        new TreeMap<>(defaults.entryCommands())
                .forEach((group, commands) -> toml.set(List.of(ENTRY_COMMANDS, group), commands));
        return toml;
    }

    private boolean flag(Config toml, RuntimeConfigOption option) throws IOException {
        Object value = toml.get(List.of(option.section(), option.key()));
        // A missing key takes the default, so a file written before an option existed still loads.
        if (value == null) {
            return option.value(AlternativeRealitiesConfig.defaults());
        }
        // Only a TOML boolean is accepted; the string "true" throws.
        if (!(value instanceof Boolean enabled)) {
            throw invalid(option.section() + "." + option.key(), "true or false");
        }
        return enabled;
    }

    private Map<String, Object> section(Config toml, String name) throws IOException {
        Object section = toml.get(List.of(name));
        if (section == null) {
            // An absent table reads as empty.
            return Map.of();
        }
        if (!(section instanceof Config table)) {
            throw invalid(name, "a table");
        }
        // A nested table inside the section comes back as a Config value, which then fails the
        // string or list check in load.
        return table.valueMap();
    }

    /**
     * Returns the exception instead of throwing it, so callers can write throw invalid(...) and
     * the compiler sees that branch end.
     */
    private IOException invalid(String entry, String expected) {
        return new IOException(file + ": " + entry + " must be " + expected);
    }
}
