// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
package net.minecraft;

public class class_1661 {
    public final class_2371<class_1799> field_7547 = class_2371.withSize(36, class_1799.field_8037);
    public final class_2371<class_1799> field_7548 = class_2371.withSize(4, class_1799.field_8037);
    public final class_2371<class_1799> field_7544 = class_2371.withSize(1, class_1799.field_8037);

    /** Tops up stacks of the same item in field_7547, then fills its empty slots; returns what did not fit. */
    public int add(String item, int count) {
        for (int pass = 0; pass < 2 && count > 0; pass++) {
            for (int slot = 0; slot < field_7547.size() && count > 0; slot++) {
                class_1799 stack = field_7547.get(slot);
                boolean fits = pass == 0 ? !stack.method_7960() && stack.item().equals(item) : stack.method_7960();
                if (fits) {
                    int held = stack.method_7960() ? 0 : stack.count();
                    int moved = Math.min(count, class_1799.MAX_COUNT - held);
                    field_7547.set(slot, new class_1799(item, held + moved));
                    count -= moved;
                }
            }
        }
        return count;
    }

    public void clearContent() {
        field_7547.replaceAll(stack -> class_1799.field_8037);
        field_7548.replaceAll(stack -> class_1799.field_8037);
        field_7544.replaceAll(stack -> class_1799.field_8037);
    }
}
