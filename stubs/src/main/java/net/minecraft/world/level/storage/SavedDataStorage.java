// Stand-in for the host class net.minecraft.world.level.storage.SavedDataStorage, not the real one: each
// saved data is kept in memory and written through its codec to data/<namespace>/<path>.dat in the
// level's folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public SavedDataStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(SavedDataType<?> type) {
        return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        T cached = (T) cache.get(type);
        if (cached != null) return cached;
        Path file = file(type);
        // Unlike the host, which remembers an absent entry, a missing file is not cached here, so
        // each later get for that type checks the disk again.
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // The type's dataFixType is ignored, so the tag is decoded without any data-version
            // upgrade, unlike the host, which runs it through the data fixer first.
            T loaded = type.codec().parse(NbtOps.INSTANCE, (Tag) root.getCompoundOrEmpty("data")).getOrThrow();
            cache.put(type, loaded);
            return loaded;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T existing = get(type);
        if (existing != null) return existing;
        T created = type.constructor().get();
        set(type, created);
        return created;
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T value) {
        cache.put(type, value);
        value.setDirty();
    }

    @SuppressWarnings("unchecked")
    public synchronized void saveAndJoin() {
        for (Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            SavedDataType<SavedData> type = (SavedDataType<SavedData>) entry.getKey();
            CompoundTag root = new CompoundTag();
            root.put("data", type.codec().encodeStart(NbtOps.INSTANCE, data).getOrThrow());
            try {
                // Each file is written at once on the calling thread, unlike the host, which
                // writes in the background and then waits for the writes.
                NbtIo.writeCompressed(root, file(type));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        }
    }
}
