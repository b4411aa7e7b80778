/*
 * Any player gets an Inventory, and its getCurios builds a fresh map of Slot views over the lists
 * in the static SLOTS map, which tests fill first.
 */
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Test double of the Curios API, which AccessoryStateSupport calls by reflection: slot id to stacks. */
public final class CuriosApi {
    public static final Map<String, List<Object>> SLOTS = new LinkedHashMap<>();

    private CuriosApi() {
    }

    public static Optional<Inventory> getCuriosInventory(Object player) {
        return Optional.of(new Inventory());
    }

    public static final class Inventory {
        public Map<String, Slot> getCurios() {
            Map<String, Slot> curios = new LinkedHashMap<>();
            // Each Slot keeps the same List as SLOTS, so setStackInSlot changes what later
            // getCurios calls return.
            SLOTS.forEach((id, stacks) -> curios.put(id, new Slot(stacks)));
            return curios;
        }
    }

    public record Slot(List<Object> stacks) {
        /**
         * Returns the Slot itself, so the stack handler and the slot are one object here.
         */
        public Slot getStacks() {
            return this;
        }

        public int getSlots() {
            return stacks.size();
        }

        public Object getStackInSlot(int slot) {
            return stacks.get(slot);
        }

        public void setStackInSlot(int slot, Object stack) {
            stacks.set(slot, stack);
        }
    }
}
