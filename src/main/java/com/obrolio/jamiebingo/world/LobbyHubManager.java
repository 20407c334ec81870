/*
 * Clears entities tagged as the lobby hub from a fixed box around its centre and computes the two
 * villager spots 34 blocks west and east of it, two blocks up. ensureHub builds nothing and only
 * calls removeHub.
 */
package com.obrolio.jamiebingo.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public final class LobbyHubManager {
    private static final int HUB_SIDE_OFFSET = 34;
    private static final String HUB_TAG = "jamiebingo_lobby_hub";

    private LobbyHubManager() {
    }

    public static void ensureHub(ServerLevel overworld, BlockPos hubCenter) {
        // No hub is built any more; only leftover hub entities are cleared.
        removeHub(overworld, hubCenter);
    }

    public static BlockPos weeklyVillagerPos(BlockPos hubCenter) {
        // x minus 34, y plus 2, same z; onlineVillagerPos mirrors this on the east side.
        return new BlockPos(hubCenter.getX() - HUB_SIDE_OFFSET, hubCenter.getY() + 2, hubCenter.getZ());
    }

    public static BlockPos onlineVillagerPos(BlockPos hubCenter) {
        return new BlockPos(hubCenter.getX() + HUB_SIDE_OFFSET, hubCenter.getY() + 2, hubCenter.getZ());
    }

    public static void removeHub(ServerLevel overworld, BlockPos hubCenter) {
        // A null level or centre removes nothing.
        if (overworld == null || hubCenter == null) return;

        // x and z run from -40 to +41 so blocks at +40 are fully included; y runs from 1 to 42
        // above the centre.
        AABB box = new AABB(
                hubCenter.getX() - 40, hubCenter.getY() + 1, hubCenter.getZ() - 40,
                hubCenter.getX() + 40 + 1, hubCenter.getY() + 40 + 2, hubCenter.getZ() + 40 + 1
        );

        List<Entity> toRemove = overworld.getEntities((Entity) null, box, e ->
                e != null && e.entityTags().contains(HUB_TAG)
        );

        for (Entity entity : toRemove) {
            entity.discard();
        }
    }
}
