/*
 * Saves and restores the contents of accessory slots from the Curios and Trinkets APIs, reached
 * only by reflection so neither is needed at compile time. capture produces an insertion-ordered
 * map from keys such as "curios:ring" or "trinkets:hand/glove" to lists of stacks encoded by the
 * caller's StackCodec, one string per slot index. apply walks the slots the player has now and
 * overwrites each one from that map, with missing entries cleared to codec.empty(). A provider
 * whose API class cannot be loaded, or that yields no inventory, is skipped in both directions.
 */
package com.sylaro.alternativerealities.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AccessoryStateSupport {
    private AccessoryStateSupport() {
    }

    /**
     * The caller supplies encoding, decoding and the empty stack, so this class never handles item
     * types directly.
     */
    public interface StackCodec {
        String encode(Object stack) throws Exception;

        Object decode(String value) throws Exception;

        Object empty();
    }

    public static Map<String, List<String>> capture(Object player, StackCodec codec) throws Exception {
        Map<String, List<String>> out = new LinkedHashMap<>();
        captureCurios(player, codec, out);
        captureTrinkets(player, codec, out);
        return out;
    }

    public static void apply(Object player, Map<String, List<String>> states, StackCodec codec) throws Exception {
        // A null map acts like an empty one, which still clears every existing slot rather than
        // leaving it untouched.
        Map<String, List<String>> safe = states == null ? Map.of() : states;
        applyCurios(player, safe, codec);
        applyTrinkets(player, safe, codec);
    }

    private static void captureCurios(Object player, StackCodec codec, Map<String, List<String>> out) throws Exception {
        Object inventory = curiosInventory(player);
        if (inventory == null) {
            return;
        }
        Map<Object, Object> curios = ReflectionSupport.asMap(ReflectionSupport.invokeIfPresent(inventory, "getCurios"));
        for (Map.Entry<Object, Object> slot : curios.entrySet()) {
            // Only slot entries that yield a stack handler through getStacks are captured; the
            // others get no key.
            Object handler = ReflectionSupport.invokeIfPresent(slot.getValue(), "getStacks");
            if (handler != null) {
                out.put("curios:" + slot.getKey(), encodeHandler(handler, codec));
            }
        }
    }

    private static void applyCurios(Object player, Map<String, List<String>> states, StackCodec codec) throws Exception {
        Object inventory = curiosInventory(player);
        if (inventory == null) {
            return;
        }
        Map<Object, Object> curios = ReflectionSupport.asMap(ReflectionSupport.invokeIfPresent(inventory, "getCurios"));
        for (Map.Entry<Object, Object> slot : curios.entrySet()) {
            Object handler = ReflectionSupport.invokeIfPresent(slot.getValue(), "getStacks");
            if (handler == null) {
                continue;
            }
            String id = String.valueOf(slot.getKey());
            // The prefixed key is preferred, and a bare slot id such as "ring" is also accepted
            // when "curios:ring" is absent.
            List<String> stored = states.get("curios:" + id);
            if (stored == null) {
                stored = states.get(id);
            }
            // A slot with no stored list is emptied, not kept as it was.
            replaceHandler(handler, stored == null ? List.of() : stored, codec);
        }
    }

    private static Object curiosInventory(Object player) throws Exception {
        Class<?> api = ReflectionSupport.loadClass(player, "top.theillusivec4.curios.api.CuriosApi");
        if (api == null) {
            return null;
        }
        // Passes the player as the single argument to the static getCuriosInventory and sends the
        // result through ReflectionSupport.unwrap before it is used.
        return ReflectionSupport.unwrap(ReflectionSupport.invokeIfPresent(api, new Object[]{player}, "getCuriosInventory"));
    }

    private static void captureTrinkets(Object player, StackCodec codec, Map<String, List<String>> out) throws Exception {
        Object component = trinketComponent(player);
        if (component == null) {
            return;
        }
        Map<Object, Object> groups = ReflectionSupport.asMap(ReflectionSupport.invokeIfPresent(component, "getInventory"));
        for (Map.Entry<Object, Object> group : groups.entrySet()) {
            // Trinkets nest two map levels, and here the innermost value itself is the handler,
            // unlike curios where getStacks is called on the slot entry.
            for (Map.Entry<Object, Object> slot : ReflectionSupport.asMap(group.getValue()).entrySet()) {
                out.put("trinkets:" + group.getKey() + "/" + slot.getKey(), encodeHandler(slot.getValue(), codec));
            }
        }
    }

    private static void applyTrinkets(Object player, Map<String, List<String>> states, StackCodec codec) throws Exception {
        Object component = trinketComponent(player);
        if (component == null) {
            return;
        }
        Map<Object, Object> groups = ReflectionSupport.asMap(ReflectionSupport.invokeIfPresent(component, "getInventory"));
        for (Map.Entry<Object, Object> group : groups.entrySet()) {
            for (Map.Entry<Object, Object> slot : ReflectionSupport.asMap(group.getValue()).entrySet()) {
                String key = "trinkets:" + group.getKey() + "/" + slot.getKey();
                // Trinkets have no unprefixed fallback key; an absent key empties the slot.
                replaceHandler(slot.getValue(), states.getOrDefault(key, List.of()), codec);
            }
        }
    }

    private static Object trinketComponent(Object player) throws Exception {
        Class<?> api = ReflectionSupport.loadClass(player, "dev.emi.trinkets.api.TrinketsApi");
        if (api == null) {
            return null;
        }
        return ReflectionSupport.unwrap(ReflectionSupport.invokeIfPresent(api, new Object[]{player}, "getTrinketComponent"));
    }

    private static List<String> encodeHandler(Object handler, StackCodec codec) throws Exception {
        // The list position equals the slot index, which is what lets replaceHandler restore
        // stacks by position.
        int size = handlerSize(handler);
        List<String> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Tries the listed accessor names in the order given, so handlers from either API can
            // be read by index.
            Object stack = ReflectionSupport.invokeAny(
                    handler,
                    new Object[]{i},
                    "getStackInSlot",
                    "getStack",
                    "getItem"
            );
            out.add(codec.encode(stack));
        }
        return out;
    }

    private static void replaceHandler(Object handler, List<String> states, StackCodec codec) throws Exception {
        int size = handlerSize(handler);
        for (int i = 0; i < size; i++) {
            // With 4 slots and 2 stored strings, slots 0 and 1 are decoded and slots 2 and 3 are
            // set empty; stored strings past the handler size are ignored.
            Object stack = i < states.size() ? codec.decode(states.get(i)) : codec.empty();
            // An exception from decoding or a setter ends the loop, so slots already written keep
            // their new contents.
            ReflectionSupport.invokeAny(handler, new Object[]{i, stack}, "setStackInSlot", "setStack", "setItem");
        }
        // Requests markDirty or setChanged through invokeIfPresent after all slots are written, so
        // the handler registers the change.
        ReflectionSupport.invokeIfPresent(handler, "markDirty", "setChanged");
    }

    private static int handlerSize(Object handler) throws Exception {
        Object result = ReflectionSupport.invokeAny(handler, "getSlots", "size", "getContainerSize", "getSize");
        // The size method must return a Number; its int value bounds both encoding and
        // replacement.
        return ((Number) result).intValue();
    }
}
