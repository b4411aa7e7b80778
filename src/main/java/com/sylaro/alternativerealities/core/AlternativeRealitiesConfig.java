/*
 * Immutable configuration record: eleven boolean switches, a dimension-to-group map and per-group
 * entry command lists. The compact constructor copies both maps into unmodifiable form, including
 * each command list. Lookups fall back to group "normal" for unknown dimensions and to the
 * "default" command list for unknown groups.
 */
package com.sylaro.alternativerealities.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record AlternativeRealitiesConfig(
        boolean blockItemEntities,
        boolean blockMobs,
        boolean blockProjectiles,
        boolean writeDimensionRegistry,
        boolean groupSpecificExperience,
        boolean localizeEnderChest,
        boolean entryCommandsEnabled,
        boolean entryCommandsRunOnce,
        boolean entryCommandsOperatorPermission,
        boolean entryCommandsSaveAfter,
        boolean entryCommandsRunIfSnapshotExistsWithoutVisitMarker,
        Map<String, String> dimensionGroups,
        Map<String, List<String>> entryCommands
) {
    public AlternativeRealitiesConfig {
        // Map.copyOf throws on a null map, key or value, so such configs fail at construction.
        dimensionGroups = Map.copyOf(new LinkedHashMap<>(dimensionGroups));
        Map<String, List<String>> copiedCommands = new LinkedHashMap<>();
        // Each list is copied separately so the nested command lists are immutable too; a null
        // list or null command throws.
        entryCommands.forEach((key, value) -> copiedCommands.put(key, List.copyOf(value)));
        entryCommands = Map.copyOf(copiedCommands);
    }

    public static AlternativeRealitiesConfig defaults() {
        // Positional defaults: item entities, mobs blocked, projectiles not; registry, group
        // experience, localized ender chest and every entry command flag on except running when a
        // snapshot exists without a visit marker.
        return new AlternativeRealitiesConfig(true, true, false, true, true, true,
                true, true, true, true, false,
                Map.of("minecraft:overworld", "normal",
                        "minecraft:the_nether", "normal",
                        "minecraft:the_end", "normal"),
                Map.of("normal", List.of(),
                        "default", List.of("give @s minecraft:bread 16")));
    }

    public String groupFor(String dimension) {
        return dimensionGroups.getOrDefault(dimension, "normal");
    }

    public List<String> commandsFor(String group) {
        // An explicit group entry wins even when empty: "normal" yields no commands, while an
        // unlisted group gets ["give @s minecraft:bread 16"] under defaults().
        return entryCommands.getOrDefault(group, entryCommands.getOrDefault("default", List.of()));
    }

    public AlternativeRealitiesConfig withDimensionGroups(Map<String, String> updatedDimensionGroups) {
        // Goes through the compact constructor, so the new group map is copied and checked like
        // any other.
        return new AlternativeRealitiesConfig(blockItemEntities, blockMobs, blockProjectiles,
                writeDimensionRegistry, groupSpecificExperience, localizeEnderChest,
                entryCommandsEnabled, entryCommandsRunOnce, entryCommandsOperatorPermission,
                entryCommandsSaveAfter, entryCommandsRunIfSnapshotExistsWithoutVisitMarker, updatedDimensionGroups, entryCommands);
    }
}
