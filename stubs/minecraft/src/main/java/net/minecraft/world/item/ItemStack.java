// Stand-in for Minecraft: an item id and a count, stored by Forge's names as the compound tag
// {Count:<n>b,id:"<item>"} and by the newer CODEC as {count:<n>,id:"<item>"}.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.nbt.CompoundTag;

import java.util.Map;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack("minecraft:air", 0);
    public static final ItemStack EMPTY = f_41583_;
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack input) {
            return DataResult.success(ops.createMap(Map.of("id", input.item, "count", input.count)));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Map<String, Object> map = ops.getMap(input);
            // Only a positive Integer count is accepted and a missing count is an error, whereas
            // Minecraft's codec reads a missing count as 1 and limits it to 1 through 99.
            return map.get("id") instanceof String id && map.get("count") instanceof Integer count && count > 0
                    ? DataResult.success(new ItemStack(id, count))
                    : DataResult.error("Not an item stack: " + input);
        }
    };
    public static final int MAX_STACK_SIZE = 64;

    private final String item;
    private final int count;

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

    public boolean m_41619_() {
        return count <= 0 || item.equals("minecraft:air");
    }

    public boolean isEmpty() {
        return m_41619_();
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
