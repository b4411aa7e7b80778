/*
 * Lets addons assign dimensions to named groups, validating both ids and storing them in one
 * static, insertion-ordered map. Registration and reading are synchronized on the class, and
 * readers get an immutable copy rather than the live map. A dimension can be registered again only
 * into the same group; a different group throws.
 */
package com.sylaro.alternativerealities.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Public integration hooks for addons.
 */
public final class AlternativeRealitiesApi {
    public static final String DEFAULT_GROUP = "normal";
    public static final String SEPARATE_GROUP_TAG = "alternative_realities:separate_group";

    /**
     * Namespace and path separated by one colon, lowercase only: "minecraft:the_nether" matches,
     * while "Minecraft:End" or "overworld" is rejected.
     */
    private static final Pattern DIMENSION_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    private static final Map<String, String> REGISTERED_GROUPS = new LinkedHashMap<>();

    private AlternativeRealitiesApi() {
    }

    /**
     * Puts the dimension into a group of its own, named after the dimension id.
     */
    public static void registerSeparateGroup(String dimensionId) {
        // The group id is the trimmed dimension id itself, so " mymod:void " ends up in group
        // "mymod:void".
        registerDimensionGroup(dimensionId, requireDimensionId(dimensionId));
    }

    /**
     * Registers a dimension into a named group. Conflicting registrations fail fast.
     */
    public static synchronized void registerDimensionGroup(String dimensionId, String groupId) {
        String dimension = requireDimensionId(dimensionId);
        String group = requireGroupId(groupId);
        // putIfAbsent leaves the first registration in place, which makes an identical repeat a
        // no-op and keeps the old entry when the exception below is thrown.
        String existing = REGISTERED_GROUPS.putIfAbsent(dimension, group);
        if (existing != null && !existing.equals(group)) {
            throw new IllegalStateException("Dimension " + dimension + " is already registered in group " + existing);
        }
    }

    public static synchronized Map<String, String> registeredDimensionGroups() {
        // Map.copyOf yields an unmodifiable snapshot, so callers cannot alter registrations, and
        // its iteration order is not the insertion order.
        return Map.copyOf(REGISTERED_GROUPS);
    }

    private static String requireDimensionId(String value) {
        // A null id throws NullPointerException naming the parameter; surrounding whitespace is
        // stripped before matching and is not stored.
        String id = Objects.requireNonNull(value, "dimensionId").trim();
        if (!DIMENSION_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid namespaced dimension id: " + id);
        }
        return id;
    }

    private static String requireGroupId(String value) {
        String id = Objects.requireNonNull(value, "groupId").trim();
        // Checked after trimming, so a group of only spaces is rejected too.
        if (id.isEmpty()) {
            throw new IllegalArgumentException("groupId must not be blank");
        }
        return id;
    }
}
