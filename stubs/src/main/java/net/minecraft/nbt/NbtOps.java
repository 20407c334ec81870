// Stand-in for the host class net.minecraft.nbt.NbtOps, not the real one: the stand-in's one serialised format.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}
}
