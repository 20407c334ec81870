// Stand-in for the host interface net.minecraft.nbt.Tag, not the real one: a node of the NBT tree.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    static Tag read(byte id, DataInput in) throws IOException {
        return switch (id) {
            case 1, 3, 4, 5, 6 -> NumericTag.read(id, in);
            case 8 -> StringTag.valueOf(in.readUTF());
            case 9 -> ListTag.read(in);
            case 10 -> CompoundTag.read(in);
            case 11 -> IntArrayTag.read(in);
            default -> throw new IOException("unknown tag type " + id);
        };
    }
}
