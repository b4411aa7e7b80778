// Stand-in for Minecraft: reads saved data from a compound tag; what cannot be read is reported.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

import java.util.Optional;

public final class TagValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter reporter, CompoundTag tag) {
        this.reporter = reporter;
        this.tag = tag;
    }

    /**
     * The registries are ignored and codecs always read with plain NbtOps, unlike Minecraft, whose
     * input reads through registry-aware ops built from them.
     */
    public static TagValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(reporter, tag);
    }

    public int getIntOr(String key, int fallback) {
        return tag.get(key) instanceof Integer value ? value : fallback;
    }

    public float getFloatOr(String key, float fallback) {
        return tag.get(key) instanceof Float value ? value : fallback;
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        if (!(tag.get(key) instanceof Tag value)) {
            return Optional.empty();
        }
        DataResult<T> result = codec.parse(NbtOps.INSTANCE, value);
        if (result.isError()) {
            reporter.report(key + ": " + result.error());
            return Optional.empty();
        }
        return Optional.of(result.getOrThrow());
    }
}
