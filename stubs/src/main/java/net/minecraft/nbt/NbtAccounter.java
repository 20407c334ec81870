// Stand-in for the host class net.minecraft.nbt.NbtAccounter, not the real one: no size accounting.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
