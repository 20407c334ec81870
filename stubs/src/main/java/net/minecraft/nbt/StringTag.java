// Stand-in for the host class net.minecraft.nbt.StringTag, not the real one.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value == null ? "" : value);
    }

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    /**
     * Gives the bare text, where the host gives it quoted.
     */
    @Override
    public String toString() {
        return value;
    }
}
