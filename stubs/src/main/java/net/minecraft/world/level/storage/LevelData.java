// Stand-in for the host interface net.minecraft.world.level.storage.LevelData, not the real one: only
// its respawn data record.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    record RespawnData(BlockPos pos, float yaw, float pitch) {
    }
}
