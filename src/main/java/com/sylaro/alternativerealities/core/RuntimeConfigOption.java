/*
 * Maps each runtime-toggleable boolean setting to the dotted name used in commands, plus a section
 * and key pair. value() reads the live flag from an AlternativeRealitiesConfig. find() resolves
 * typed input to a constant, and commandNames() lists every name for suggestions. The command
 * name, section and key are stored separately because none of them can be derived from the others.
 */
package com.sylaro.alternativerealities.core;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public enum RuntimeConfigOption {
    BLOCK_ITEM_ENTITIES(
        "travel_blocking.block_item_entities",
        "travel_blocking",
        "block_item_entities"
    ),
    BLOCK_MOBS(
        "travel_blocking.block_mobs",
        "travel_blocking",
        "block_mobs"
    ),
    BLOCK_PROJECTILES(
        "travel_blocking.block_projectiles",
        "travel_blocking",
        "block_projectiles"
    ),
    WRITE_DIMENSION_REGISTRY(
        "registry.write_dimension_registry",
        "registry",
        "write_dimension_registry"
    ),
    GROUP_SPECIFIC_XP(
        "inventory.group_specific_xp",
        "inventory",
        "group_specific_xp"
    ),
    LOCALIZE_ENDER_CHEST(
        "ender_chest.localize_ender_chest",
        "ender_chest",
        "localize_ender_chest"
    ),
    /**
     * The command prefix "entry_commands" differs from the section "entry_command_settings", and
     * keys can differ from the last part of the command name. For example, operator_permission is
     * stored as run_with_operator_permission.
     */
    ENTRY_COMMANDS_ENABLED(
        "entry_commands.enabled",
        "entry_command_settings",
        "enabled"
    ),
    ENTRY_COMMANDS_RUN_ONCE(
        "entry_commands.run_once",
        "entry_command_settings",
        "run_once"
    ),
    ENTRY_COMMANDS_OPERATOR_PERMISSION(
        "entry_commands.operator_permission",
        "entry_command_settings",
        "run_with_operator_permission"
    ),
    ENTRY_COMMANDS_SAVE_AFTER(
        "entry_commands.save_after",
        "entry_command_settings",
        "save_after_commands"
    ),
    ENTRY_COMMANDS_EXISTING_SNAPSHOT(
        "entry_commands.existing_snapshot",
        "entry_command_settings",
        "run_if_existing_snapshot_without_visit_marker"
    );

    /**
     * This is the only field that find() compares against; section and key play no part in lookup.
     */
    private final String commandName;
    private final String section;
    private final String key;

    RuntimeConfigOption(String commandName, String section, String key) {
        this.commandName = commandName;
        this.section = section;
        this.key = key;
    }

    public String commandName() {
        return commandName;
    }

    /**
     * Package-private, so only code in the core package can address the setting by its section and
     * key.
     */
    String section() {
        return section;
    }

    String key() {
        return key;
    }

    /**
     * The switch expression has no default, so it must cover every constant; adding an enum value
     * without a case here fails to compile.
     */
    public boolean value(AlternativeRealitiesConfig config) {
        return switch (this) {
            case BLOCK_ITEM_ENTITIES -> config.blockItemEntities();
            case BLOCK_MOBS -> config.blockMobs();
            case BLOCK_PROJECTILES -> config.blockProjectiles();
            case WRITE_DIMENSION_REGISTRY -> config.writeDimensionRegistry();
            case GROUP_SPECIFIC_XP -> config.groupSpecificExperience();
            case LOCALIZE_ENDER_CHEST -> config.localizeEnderChest();
            case ENTRY_COMMANDS_ENABLED -> config.entryCommandsEnabled();
            case ENTRY_COMMANDS_RUN_ONCE -> config.entryCommandsRunOnce();
            case ENTRY_COMMANDS_OPERATOR_PERMISSION ->
                config.entryCommandsOperatorPermission();
            case ENTRY_COMMANDS_SAVE_AFTER -> config.entryCommandsSaveAfter();
            case ENTRY_COMMANDS_EXISTING_SNAPSHOT ->
                config.entryCommandsRunIfSnapshotExistsWithoutVisitMarker();
        };
    }

    /**
     * Returns empty for null input and for any name that matches no command name. For example, "
     * Travel_Blocking.BLOCK_MOBS " trims and lowercases to "travel_blocking.block_mobs", which
     * yields BLOCK_MOBS.
     */
    public static Optional<RuntimeConfigOption> find(String name) {
        if (name == null) {
            return Optional.empty();
        }

        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return Arrays
            .stream(values())
            .filter(option -> option.commandName.equals(normalized))
            .findFirst();
    }

    /**
     * Names come in declaration order, in the unmodifiable list that Stream.toList returns.
     */
    public static List<String> commandNames() {
        return Arrays
            .stream(values())
            .map(RuntimeConfigOption::commandName)
            .toList();
    }
}
