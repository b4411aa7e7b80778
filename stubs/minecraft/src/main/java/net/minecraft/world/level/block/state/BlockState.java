// Stand-in for Minecraft: a placed block; the stand-in's blocks have no further properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public record BlockState(Block block) {
    public boolean is(Block other) {
        return block.equals(other);
    }
}
