// Stand-in for Minecraft: a player's hunger.
package net.minecraft.world.food;

import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Unlike Minecraft's, this stub never ticks, eats or exhausts; values change only by reading save
 * data.
 */
public class FoodData {
    private int foodLevel = 20;
    private int tickTimer;
    private float saturationLevel = 5.0f;
    private float exhaustionLevel;

    public int getFoodLevel() {
        return foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void addAdditionalSaveData(TagValueOutput output) {
        output.putInt("foodLevel", foodLevel);
        output.putInt("foodTickTimer", tickTimer);
        output.putFloat("foodSaturationLevel", saturationLevel);
        output.putFloat("foodExhaustionLevel", exhaustionLevel);
    }

    public void readAdditionalSaveData(TagValueInput input) {
        foodLevel = input.getIntOr("foodLevel", 20);
        tickTimer = input.getIntOr("foodTickTimer", 0);
        saturationLevel = input.getFloatOr("foodSaturationLevel", 5.0f);
        exhaustionLevel = input.getFloatOr("foodExhaustionLevel", 0.0f);
    }
}
