// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
// Stored as {Count:<n>b,id:"<item>"} by method_7953 and as {count:<n>,id:"<item>"} by method_57358.
package net.minecraft;

import java.util.Optional;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799("minecraft:air", 0);
    public static final int MAX_COUNT = 64;

    private final String item;
    private final int count;

    public class_1799(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public String item() {
        return item;
    }

    public int count() {
        return count;
    }

    public boolean method_7960() {
        return count <= 0 || item.equals("minecraft:air");
    }

    public class_2487 method_7953(class_2487 tag) {
        tag.put("id", item);
        tag.put("Count", (byte) count);
        return tag;
    }

    /** A tag without an item id gives the empty stack. */
    public static class_1799 method_7915(class_2487 tag) {
        return tag.get("id") instanceof String id ? new class_1799(id, ((Number) tag.get("Count")).intValue()) : field_8037;
    }

    public class_2520 method_57358(class_7225.class_7874 registries) {
        class_2487 tag = new class_2487();
        tag.put("id", item);
        tag.put("count", count);
        return tag;
    }

    /** Empty unless the tag is a compound with an item id and a count. */
    public static Optional<class_1799> method_57360(class_7225.class_7874 registries, class_2520 tag) {
        return tag instanceof class_2487 compound && compound.get("id") instanceof String id
                && compound.get("count") instanceof Number number
                ? Optional.of(new class_1799(id, number.intValue())) : Optional.empty();
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
