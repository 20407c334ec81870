// Stand-in for the host class net.minecraft.nbt.ListTag, not the real one: an ordered list of tags.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<String> getString(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public String getStringOr(int index, String fallback) {
        return getString(index).orElse(fallback);
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        return copy;
    }

    /**
     * Writes the count, then a type byte before each element; the host's NBT layout writes one
     * element type byte, then the count, then bare payloads.
     */
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(list.size());
        for (Tag tag : list) {
            out.writeByte(tag.getId());
            tag.write(out);
        }
    }

    static ListTag read(DataInput in) throws IOException {
        ListTag tag = new ListTag();
        int n = in.readInt();
        for (int i = 0; i < n; i++) tag.add(Tag.read(in.readByte(), in));
        return tag;
    }
}
