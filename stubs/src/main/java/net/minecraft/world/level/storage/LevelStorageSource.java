// Stand-in for the host class net.minecraft.world.level.storage.LevelStorageSource, not the real one: the
// folder that holds the saved worlds.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }
}
