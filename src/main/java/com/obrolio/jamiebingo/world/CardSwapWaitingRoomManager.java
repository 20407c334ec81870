/*
 * Gathers every online player into one small fixed room in a separate dimension. sendAll rebuilds
 * the room around a fixed spawn block, then teleports each player who is not already in that
 * dimension onto the centre of the spawn. containsAllPlayers then reports whether everyone is
 * inside. Both methods return false when the server is null or the dimension is not loaded.
 */
package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.util.BlockPosUtil;
import com.obrolio.jamiebingo.util.EntityRotationUtil;
import com.obrolio.jamiebingo.util.IdUtil;
import com.obrolio.jamiebingo.util.LevelSetBlockUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;
import com.obrolio.jamiebingo.util.ServerPlayerTeleportUtil;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Small enclosed waiting room in its own dimension where all players are held during a card swap.
 */
public final class CardSwapWaitingRoomManager {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(
            Registries.DIMENSION,
            IdUtil.id("jamiebingo:card_swap_waiting"));

    /**
     * The room is built from this position: the floor is at y 64, open space and walls fill y 65
     * to 68, and the roof is at y 69.
     */
    private static final BlockPos SPAWN = new BlockPos(0, 65, 0);
    /**
     * A half size of 3 gives a 7 by 7 footprint from -3 to 3, with a 5 by 5 open interior.
     */
    private static final int HALF_SIZE = 3;

    private CardSwapWaitingRoomManager() {}

    public static ServerLevel getLevel(MinecraftServer server) {
        return server == null ? null : server.getLevel(DIMENSION);
    }

    public static BlockPos spawn() {
        return SPAWN;
    }

    public static boolean sendAll(MinecraftServer server) {
        ServerLevel level = getLevel(server);
        if (level == null) return false;
        // The room is rebuilt on every call, so it is in place before anyone arrives.
        ensureRoom(level);

        boolean success = true;
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            // Players already in the waiting level are skipped, so repeated calls do not move them
            // again.
            if (player == null || player.level() == level) continue;
            // The &= keeps going after a failed teleport, but the result is false if any teleport
            // fails. The 0.05 lift puts feet just above the floor. The call sets the first angle
            // to 0 and keeps the player's x rotation.
            success &= ServerPlayerTeleportUtil.teleport(
                    player,
                    level,
                    BlockPosUtil.getX(SPAWN) + 0.5D,
                    BlockPosUtil.getY(SPAWN) + 0.05D,
                    BlockPosUtil.getZ(SPAWN) + 0.5D,
                    Set.of(),
                    0.0F,
                    EntityRotationUtil.getXRot(player),
                    false);
            // Clearing fall distance and velocity keeps momentum from the old world from carrying
            // into the room.
            player.resetFallDistance();
            player.setDeltaMovement(0.0D, 0.0D, 0.0D);
        }
        return success;
    }

    public static boolean containsAllPlayers(MinecraftServer server) {
        ServerLevel waiting = getLevel(server);
        if (waiting == null) return false;
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            // Null entries are ignored, and an empty player list returns true.
            if (player != null && player.level() != waiting) return false;
        }
        return true;
    }

    // Builds a checkered floor, glass walls four blocks high and a glass roof around the spawn.
    private static void ensureRoom(ServerLevel level) {
        BlockState floor = Blocks.SMOOTH_STONE.defaultBlockState();
        BlockState wall = Blocks.TINTED_GLASS.defaultBlockState();
        BlockState light = Blocks.SEA_LANTERN.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        int floorY = BlockPosUtil.getY(SPAWN) - 1;

        for (int x = -HALF_SIZE; x <= HALF_SIZE; x++) {
            for (int z = -HALF_SIZE; z <= HALF_SIZE; z++) {
                // Cells alternate by parity: (0,0) gives smooth stone, while (1,0) and (-1,0) give
                // a sea lantern, because -1 & 1 is 1.
                LevelSetBlockUtil.setBlock(level, new BlockPos(x, floorY, z), ((x + z) & 1) == 0 ? floor : light, 3);
                for (int y = floorY + 1; y <= floorY + 4; y++) {
                    // Edge columns become walls, and interior cells are cleared to air so nothing
                    // blocks the space.
                    boolean edge = Math.abs(x) == HALF_SIZE || Math.abs(z) == HALF_SIZE;
                    LevelSetBlockUtil.setBlock(level, new BlockPos(x, y, z), edge ? wall : air, 3);
                }
                LevelSetBlockUtil.setBlock(level, new BlockPos(x, floorY + 5, z), wall, 3);
            }
        }
    }
}
