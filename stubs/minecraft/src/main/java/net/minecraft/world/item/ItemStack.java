// Stand-in for Minecraft: an item id and a count, stored as the compound tag {Count:<n>b,id:"<item>"}.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack("minecraft:air", 0);
    public static final int MAX_STACK_SIZE = 64;

    private final String item;
    private int count;

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public String getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean m_41619_() {
        return count <= 0 || item.equals("minecraft:air");
    }

    public CompoundTag m_41739_(CompoundTag tag) {
        tag.put("id", item);
        tag.put("Count", (byte) count);
        return tag;
    }

    /** A tag without an item id gives the empty stack. */
    public static ItemStack m_41712_(CompoundTag tag) {
        return tag.get("id") instanceof String id ? new ItemStack(id, ((Number) tag.get("Count")).intValue()) : f_41583_;
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
