/*
 * Answers the Trinkets calls a test makes from the static GROUPS map: any player gets a Component,
 * and its getInventory wraps each group's slot lists in Inventory views, so tests fill GROUPS
 * before that call.
 */
package dev.emi.trinkets.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Test double of the Trinkets API, which AccessoryStateSupport calls by reflection: group to slot to stacks. */
public final class TrinketsApi {
    /**
     * Shared by every Component and never cleared here, so its content carries from test to test;
     * the LinkedHashMap insertion order fixes the order of groups and slots.
     */
    public static final Map<String, Map<String, List<Object>>> GROUPS = new LinkedHashMap<>();

    private TrinketsApi() {
    }

    public static Optional<Component> getTrinketComponent(Object player) {
        return Optional.of(new Component());
    }

    public static final class Component {
        public Map<String, Map<String, Inventory>> getInventory() {
            Map<String, Map<String, Inventory>> groups = new LinkedHashMap<>();
            GROUPS.forEach((group, slots) -> {
                Map<String, Inventory> inventories = new LinkedHashMap<>();
                // The Inventory keeps the same List as GROUPS, so setStack changes what the map
                // holds.
                slots.forEach((slot, stacks) -> inventories.put(slot, new Inventory(stacks)));
                groups.put(group, inventories);
            });
            return groups;
        }
    }

    public record Inventory(List<Object> stacks) {
        public int size() {
            return stacks.size();
        }

        public Object getStack(int slot) {
            return stacks.get(slot);
        }

        public void setStack(int slot, Object stack) {
            stacks.set(slot, stack);
        }
    }
}
