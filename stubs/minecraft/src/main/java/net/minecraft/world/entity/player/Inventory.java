// Stand-in for Minecraft: a player's 36 main slots, 4 armour slots (feet first) and off-hand slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.withSize(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.withSize(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.withSize(1, ItemStack.f_41583_);

    /** Tops up stacks of the same item, then fills empty slots; returns what did not fit. */
    public int add(String item, int count) {
        for (int pass = 0; pass < 2 && count > 0; pass++) {
            for (int slot = 0; slot < f_35974_.size() && count > 0; slot++) {
                ItemStack stack = f_35974_.get(slot);
                boolean fits = pass == 0 ? !stack.m_41619_() && stack.getItem().equals(item) : stack.m_41619_();
                if (fits) {
                    int held = stack.m_41619_() ? 0 : stack.getCount();
                    int moved = Math.min(count, ItemStack.MAX_STACK_SIZE - held);
                    f_35974_.set(slot, new ItemStack(item, held + moved));
                    count -= moved;
                }
            }
        }
        return count;
    }

    public void clearContent() {
        f_35974_.replaceAll(stack -> ItemStack.f_41583_);
        f_35975_.replaceAll(stack -> ItemStack.f_41583_);
        f_35976_.replaceAll(stack -> ItemStack.f_41583_);
    }
}
