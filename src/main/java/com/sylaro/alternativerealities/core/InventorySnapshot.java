/*
 * Immutable value holding one group's saved player state: string slot lists for items, armor,
 * offhand and ender chest, named accessory lists and three experience values. The compact
 * constructor copies every list and map into unmodifiable form, so later changes to a caller's
 * collections never reach a snapshot.
 */
package com.sylaro.alternativerealities.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record InventorySnapshot(
    List<String> items,
    List<String> armor,
    List<String> offhand,
    List<String> enderChest,
    Map<String, List<String>> accessories,
    int totalExperience,
    int experienceLevel,
    float experienceProgress
) {
    public InventorySnapshot {
        // Null or empty inputs become empty lists; List.copyOf throws NullPointerException if any
        // element is null.
        items = immutableList(items);
        armor = immutableList(armor);
        offhand = immutableList(offhand);
        enderChest = immutableList(enderChest);
        accessories = immutableMap(accessories);
    }

    public static InventorySnapshot empty(int itemSlots, int armorSlots, int offhandSlots, int enderSlots) {
        // Negative counts clamp to zero and every slot is an empty string, so empty(36, 4, 1, 27)
        // yields 36, 4, 1 and 27 blank slots with zero experience.
        return new InventorySnapshot(
            Collections.nCopies(Math.max(0, itemSlots), ""),
            Collections.nCopies(Math.max(0, armorSlots), ""),
            Collections.nCopies(Math.max(0, offhandSlots), ""),
            Collections.nCopies(Math.max(0, enderSlots), ""),
            Map.of(),
            0,
            0,
            0.0f
        );
    }

    public InventorySnapshot copy() {
        // Rebuilds through the canonical constructor, so every collection passes through the
        // immutable copying again.
        return new InventorySnapshot(
            items,
            armor,
            offhand,
            enderChest,
            accessories,
            totalExperience,
            experienceLevel,
            experienceProgress
        );
    }

    private static List<String> immutableList(List<String> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }

        return List.copyOf(source);
    }

    private static Map<String, List<String>> immutableMap(Map<String, List<String>> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }

        // Keeps insertion order; each value list is copied like the other lists, and a null value
        // becomes an empty list.
        Map<String, List<String>> copy = new LinkedHashMap<>();
        source.forEach((key, value) -> copy.put(key, immutableList(value)));
        return Collections.unmodifiableMap(copy);
    }

    public static List<String> mutableCopy(List<String> source) {
        // Returns an editable ArrayList; null becomes an empty one.
        return new ArrayList<>(source == null ? List.of() : source);
    }
}
