// Stand-in for Minecraft: the blocks the mod places.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air");
    public static final Block STONE = new Block("minecraft:stone");
    public static final Block GRASS_BLOCK = new Block("minecraft:grass_block");

    private Blocks() {
    }
}
