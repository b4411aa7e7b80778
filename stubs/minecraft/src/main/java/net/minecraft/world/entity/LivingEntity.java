// Stand-in for Minecraft: an entity with health and status effects.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class LivingEntity extends Entity {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private float health = getMaxHealth();
    private float absorption;

    public LivingEntity(String type, UUID uuid, ServerLevel level) {
        super(type, uuid, level);
    }

    public float getMaxHealth() {
        return 20.0f;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0f, Math.min(health, getMaxHealth()));
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float absorption) {
        this.absorption = Math.max(0.0f, absorption);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return List.copyOf(effects);
    }

    /**
     * Adds a repeat of an effect already present, while Minecraft merges it into the existing one.
     */
    public boolean addEffect(MobEffectInstance effect) {
        return effects.add(effect);
    }

    public void removeAllEffects() {
        effects.clear();
    }
}
