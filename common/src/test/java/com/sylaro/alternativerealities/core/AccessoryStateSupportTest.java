/*
 * Checks that AccessoryStateSupport reads and writes accessory slots through the CuriosApi and
 * TrinketsApi classes in this test tree, using a codec whose stacks are plain strings. Captured
 * keys take the form curios:<slot> and trinkets:<group>/<slot>.
 */
package com.sylaro.alternativerealities.core;

import dev.emi.trinkets.api.TrinketsApi;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AccessoryStateSupportTest {
    /**
     * Each stack is already its own string and "" is the empty stack, so captured values are
     * exactly the strings put into the static maps.
     */
    private static final AccessoryStateSupport.StackCodec CODEC = new AccessoryStateSupport.StackCodec() {
        @Override
        public String encode(Object stack) {
            return (String) stack;
        }

        @Override
        public Object decode(String value) {
            return value;
        }

        @Override
        public Object empty() {
            return "";
        }
    };

    @Test
    void accessoriesOfTheOptionalApisAreCapturedAndAppliedByReflection() throws Exception {
        // Mutable ArrayLists are required because apply writes back through List.set, which
        // List.of lists reject; the static maps are not cleared afterwards.
        CuriosApi.SLOTS.put("ring", new ArrayList<>(List.of("gold_ring", "")));
        TrinketsApi.GROUPS.put("hand", Map.of("glove", new ArrayList<>(List.of("glove", "mitten"))));
        assertEquals(Map.of("curios:ring", List.of("gold_ring", ""), "trinkets:hand/glove", List.of("glove", "mitten")),
                AccessoryStateSupport.capture(this, CODEC));

        // The unprefixed key ring still reaches the Curios slot ring, and a saved list shorter
        // than the slot is padded with the codec's empty value: two slots given one stack end as
        // [iron_ring, ""] and [mitten, ""].
        AccessoryStateSupport.apply(this, Map.of("ring", List.of("iron_ring"), "trinkets:hand/glove", List.of("mitten")), CODEC);
        assertEquals(List.of("iron_ring", ""), CuriosApi.SLOTS.get("ring"));
        assertEquals(List.of("mitten", ""), TrinketsApi.GROUPS.get("hand").get("glove"));
    }
}
