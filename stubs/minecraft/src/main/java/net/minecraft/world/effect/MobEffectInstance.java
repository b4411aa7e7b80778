// Stand-in for Minecraft: a status effect on an entity, stored as {id:..,duration:..,amplifier:..}.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

public record MobEffectInstance(String effect, int duration, int amplifier) {
    /**
     * Only id, duration and amplifier are kept, while Minecraft's codec also stores the ambient,
     * particle and icon flags.
     */
    public static final Codec<MobEffectInstance> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, MobEffectInstance input) {
            return DataResult.success(ops.createMap(Map.of("id", input.effect, "duration", input.duration,
                    "amplifier", input.amplifier)));
        }

        @Override
        public <T> DataResult<MobEffectInstance> parse(DynamicOps<T> ops, T input) {
            Map<String, Object> map = ops.getMap(input);
            return map.get("id") instanceof String id && map.get("duration") instanceof Integer duration
                    && map.get("amplifier") instanceof Integer amplifier
                    ? DataResult.success(new MobEffectInstance(id, duration, amplifier))
                    : DataResult.error("Not a status effect: " + input);
        }
    };
}
