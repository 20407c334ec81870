/*
 * Relights nether portal frames and fills end portal rooms near players on the server, as the game
 * data's prelit portals mode selects. On a player tick, onPlayerTick throttles each player through
 * NEXT_SCAN_TICK, then collectBlocks scans a box around the player's block position. For nether
 * portals, obsidian is grouped into planes on each axis. The plane with the most blocks in a
 * portal-sized box becomes a PortalCandidate, and lightNetherPortal rebuilds its frame and
 * interior. For end portals, frame blocks are split into same-height connected components, and the
 * first room-sized one gets eyes and a portal floor.
 */
package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityTickUtil;
import com.obrolio.jamiebingo.util.EntityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;

public final class PrelitPortalRuntimeRepair {
    /**
     * Half-width of the horizontal scan box, so each scan covers 73 by 73 columns around the
     * player.
     */
    private static final int SCAN_RADIUS = 36;
    /**
     * Half-height of the scan, clamped to the level in collectBlocks; at most 57 layers, so one
     * full scan reads 73 × 73 × 57 = 303,753 block states.
     */
    private static final int VERTICAL_RADIUS = 28;
    /**
     * Tick at which each player may next be scanned, keyed by UUID in one map shared by every
     * level.
     */
    private static final Map<UUID, Integer> NEXT_SCAN_TICK = new HashMap<>();

    private PrelitPortalRuntimeRepair() {
    }

    public static void onPlayerTick(TickEvent.PlayerTickEvent.Post event) {
        if (!(event.player() instanceof ServerPlayer player)) return;
        // Both repairs write blocks, so they run only for players in a server level.
        if (!(player.level() instanceof ServerLevel level) || level.isClientSide()) return;

        MinecraftServer server = EntityServerUtil.getServer(player);
        // Without a server or game data there is no mode to read, so the tick does nothing.
        if (server == null) return;
        BingoGameData data = BingoGameData.get(server);
        if (data == null) return;

        // 0 = off, 1 = nether portals, 2 = end portal, 3 = both
        int mode = BingoGameData.clampPrelitPortalsMode(data.prelitPortalsMode);
        if (mode == 0) return;

        // Scan around each player at most once every 20 ticks
        UUID playerId = EntityUtil.getUUID(player);
        int now = EntityTickUtil.getTickCount(player);
        int nextTick = NEXT_SCAN_TICK.getOrDefault(playerId, 0);
        // A next tick more than 20 ahead was set by an earlier entity of the player (before a
        // respawn or relog, whose tick counter starts again at 0), so it no longer holds.
        if (now < nextTick && nextTick <= now + 20) return;
        // Stored before any scan runs, so the next 19 ticks return early; the scan runs again at
        // now + 20.
        NEXT_SCAN_TICK.put(playerId, now + 20);

        // Both repairs center on the player's block position; mode 3 runs two separate full scans,
        // one for obsidian and one for frames.
        BlockPos center = player.blockPosition();
        if (mode == 1
                || mode == 3) {
            repairNearestRuinedPortal(level, center);
        }
        if (mode == 2
                || mode == 3) {
            repairNearestEndPortalRoom(level, center);
        }
    }

    private static void repairNearestRuinedPortal(ServerLevel level, BlockPos center) {
        // Crying obsidian counts as frame too; it is turned into plain obsidian when the frame is
        // rebuilt.
        List<BlockPos> obsidian = collectBlocks(level, center, true);
        if (obsidian.isEmpty()) return;

        // The candidate is chosen by block count, not by distance to the player.
        PortalCandidate best = bestPortalCandidate(obsidian);
        if (best == null) return;

        // The origin is the lowest interior corner, one in from the minimum along the axis and one
        // up from the bottom: a frame spanning 10..13 and 64..68 gives origin 11, 65 and a 2 by 3
        // interior.
        BlockPos origin;
        if (best.axis == Direction.Axis.X) {
            origin = new BlockPos(best.horizontalMin + 1, best.verticalMin + 1, best.planeCoord);
        } else {
            origin = new BlockPos(best.planeCoord, best.verticalMin + 1, best.horizontalMin + 1);
        }
        lightNetherPortal(level, origin, best.axis, best.width(), best.height());
    }

    private static void repairNearestEndPortalRoom(ServerLevel level, BlockPos center) {
        List<BlockPos> frames = collectBlocks(level, center, false);
        // Any room needs at least 8 frame blocks; a full ring has 12, so a partly built ring can
        // still qualify.
        if (frames.size() < 8) return;

        List<List<BlockPos>> components = connectedComponents(frames);
        // Components follow the scan order of their first block (y, then z, then x ascending), and
        // only the first one that passes the size and span checks is filled before returning.
        for (List<BlockPos> room : components) {
            if (room.size() < 8) continue;

            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            int roomY = room.get(0).getY();
            boolean singleHeight = true;

            for (BlockPos pos : room) {
                minX = Math.min(minX, pos.getX());
                maxX = Math.max(maxX, pos.getX());
                minZ = Math.min(minZ, pos.getZ());
                maxZ = Math.max(maxZ, pos.getZ());
                if (pos.getY() != roomY) singleHeight = false;
            }

            int spanX = maxX - minX + 1;
            int spanZ = maxZ - minZ + 1;
            // Spans include the frame ring, so a standard 5 by 5 ring gives an interior of 3 by 3;
            // spans outside 4..7 are skipped.
            if (!singleHeight || spanX < 4 || spanX > 7 || spanZ < 4 || spanZ > 7) continue;

            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            // Every frame in the component gets an eye, with flag 3 notifying neighbours and
            // clients.
            for (BlockPos pos : room) {
                BlockState state = level.getBlockState(pos);
                if (state.is(Blocks.END_PORTAL_FRAME)) {
                    level.setBlock(pos, state.setValue(EndPortalFrameBlock.HAS_EYE, true), 3);
                }
            }

            BlockState portalState = Blocks.END_PORTAL.defaultBlockState();
            // The floor is the bounding box minus its outer ring at the frames' height; any block
            // there other than an end portal is overwritten.
            for (int z = minZ + 1; z <= maxZ - 1; z++) {
                for (int x = minX + 1; x <= maxX - 1; x++) {
                    mutable.set(x, roomY, z);
                    BlockState current = level.getBlockState(mutable);
                    if (current.is(Blocks.END_PORTAL)) continue;
                    level.setBlock(mutable, portalState, 3);
                }
            }
            return;
        }
    }

    /**
     * The flag selects plain or crying obsidian when true, end portal frames when false; results
     * come out in y, z, x ascending order.
     */
    private static List<BlockPos> collectBlocks(ServerLevel level, BlockPos center, boolean obsidian) {
        List<BlockPos> out = new ArrayList<>();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        // Y is clamped so scans near the bottom or top stay within level.getMinY() and
        // level.getMaxY() - 1.
        int minY = Math.max(level.getMinY(), center.getY() - VERTICAL_RADIUS);
        int maxY = Math.min(level.getMaxY() - 1, center.getY() + VERTICAL_RADIUS);

        for (int y = minY; y <= maxY; y++) {
            for (int z = center.getZ() - SCAN_RADIUS; z <= center.getZ() + SCAN_RADIUS; z++) {
                for (int x = center.getX() - SCAN_RADIUS; x <= center.getX() + SCAN_RADIUS; x++) {
                    mutable.set(x, y, z);
                    BlockState state = level.getBlockState(mutable);
                    if (obsidian) {
                        if (state.is(Blocks.OBSIDIAN) || state.is(Blocks.CRYING_OBSIDIAN)) {
                            // The mutable position is reused for every block, so each match is
                            // stored as an immutable copy.
                            out.add(mutable.immutable());
                        }
                    } else if (state.is(Blocks.END_PORTAL_FRAME)) {
                        out.add(mutable.immutable());
                    }
                }
            }
        }

        return out;
    }

    private static void lightNetherPortal(ServerLevel level, BlockPos origin, Direction.Axis axis,
            int width, int height) {
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState()
                .setValue(NetherPortalBlock.AXIS, axis);
        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();

        // For width 2 and height 3 this visits 4 by 5 = 20 positions: 14 on the frame ring and 6
        // inside.
        for (int i = -1; i <= width; i++) {
            for (int j = -1; j <= height; j++) {
                BlockPos pos = offset(origin, axis, i, j);
                // Indices -1 and width/height form the frame ring, corners included. Any block
                // there that is not plain obsidian, including crying obsidian, is replaced with
                // obsidian. Flag 18 sends the change to clients without updating neighbours, so a
                // portal block set before the frame is whole does not break.
                boolean frame = i == -1 || i == width || j == -1 || j == height;
                if (frame) {
                    // Blocks already correct are skipped, so rescanning a lit portal every 20
                    // ticks writes nothing.
                    if (!level.getBlockState(pos).is(Blocks.OBSIDIAN)) {
                        level.setBlock(pos, obsidian, 18);
                    }
                } else if (!level.getBlockState(pos).is(Blocks.NETHER_PORTAL)) {
                    // Any interior block, whatever it is, becomes a portal block with the
                    // candidate's axis.
                    level.setBlock(pos, portal, 18);
                }
            }
        }
    }

    private static PortalCandidate bestPortalCandidate(List<BlockPos> obsidian) {
        PortalCandidate bestX = bestPortalCandidate(obsidian, Direction.Axis.X);
        PortalCandidate bestZ = bestPortalCandidate(obsidian, Direction.Axis.Z);
        if (bestX == null) return bestZ;
        if (bestZ == null) return bestX;
        // On equal counts the X-axis plane wins.
        return bestX.score >= bestZ.score ? bestX : bestZ;
    }

    // Groups obsidian by plane and picks the plane whose bounding box fits a portal frame with the most blocks
    private static PortalCandidate bestPortalCandidate(List<BlockPos> obsidian, Direction.Axis axis) {
        Map<Integer, PortalBounds> planes = new HashMap<>();
        for (BlockPos pos : obsidian) {
            // For axis X the portal lies in a plane of constant Z and spans X; for axis Z it is
            // the reverse. All obsidian in one plane widens a single box, so stray blocks far
            // apart can push the width past 23 and drop the plane.
            int planeCoord = axis == Direction.Axis.X ? pos.getZ() : pos.getX();
            int horizontalCoord = axis == Direction.Axis.X ? pos.getX() : pos.getZ();
            planes.computeIfAbsent(planeCoord, ignored -> new PortalBounds())
                    .include(horizontalCoord, pos.getY());
        }

        PortalCandidate best = null;
        for (Map.Entry<Integer, PortalBounds> entry : planes.entrySet()) {
            PortalBounds bounds = entry.getValue();
            int width = bounds.horizontalMax - bounds.horizontalMin - 1;
            int height = bounds.verticalMax - bounds.verticalMin - 1;
            // Width and height are interior sizes; a 4 by 5 ring gives 2 by 3, the smallest
            // accepted. Planes with fewer than 4 blocks are skipped.
            if (bounds.count < 4 || width < 2 || height < 3 || width > 23 || height > 23) continue;

            PortalCandidate candidate = new PortalCandidate(
                    axis,
                    entry.getKey(),
                    bounds.horizontalMin,
                    bounds.verticalMin,
                    bounds.horizontalMax,
                    bounds.verticalMax,
                    bounds.count);
            // Score is the block count; the strict comparison keeps the first of equal planes in
            // HashMap iteration order.
            if (best == null || candidate.score > best.score) best = candidate;
        }

        return best;
    }

    private static List<List<BlockPos>> connectedComponents(List<BlockPos> blocks) {
        // remaining answers membership; visited marks blocks already queued, so each block joins
        // exactly one component.
        Set<BlockPos> remaining = new HashSet<>(blocks);
        Set<BlockPos> visited = new HashSet<>();
        List<List<BlockPos>> out = new ArrayList<>();

        for (BlockPos seed : blocks) {
            // A seed already reached from an earlier seed belongs to that component and is
            // skipped.
            if (!visited.add(seed)) continue;

            List<BlockPos> component = new ArrayList<>();
            List<BlockPos> queue = new ArrayList<>();
            queue.add(seed);

            // The list serves as a breadth-first queue: the index walks forward while neighbours
            // are appended.
            for (int index = 0; index < queue.size(); index++) {
                BlockPos current = queue.get(index);
                component.add(current);
                // Side and diagonal neighbours on the same height are followed, so a ring without
                // corner frames is one component, and a component never spans two heights.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos neighbor = current.offset(dx, 0, dz);
                        // The zero offset yields the current block, which is already visited and
                        // so skipped.
                        if (!remaining.contains(neighbor) || !visited.add(neighbor)) continue;
                        queue.add(neighbor);
                    }
                }
            }

            out.add(component);
        }

        return out;
    }

    /**
     * Maps a step along the portal's axis and a step up onto world coordinates.
     */
    private static BlockPos offset(BlockPos origin, Direction.Axis axis, int axisOffset, int upOffset) {
        return axis == Direction.Axis.X
                ? origin.offset(axisOffset, upOffset, 0)
                : origin.offset(0, upOffset, axisOffset);
    }

    /**
     * planeCoord is Z for axis X and X for axis Z; the bounds include the frame, and score is the
     * number of obsidian blocks in the plane.
     */
    private record PortalCandidate(
            Direction.Axis axis,
            int planeCoord,
            int horizontalMin,
            int verticalMin,
            int horizontalMax,
            int verticalMax,
            int score) {
        /**
         * Frame excluded on both sides, so bounds 10 and 13 give 2.
         */
        private int width() {
            return horizontalMax - horizontalMin - 1;
        }

        private int height() {
            return verticalMax - verticalMin - 1;
        }
    }

    /**
     * Running bounds and count of obsidian in one plane; the extreme start values make the first
     * include set every bound.
     */
    private static final class PortalBounds {
        private int horizontalMin = Integer.MAX_VALUE;
        private int horizontalMax = Integer.MIN_VALUE;
        private int verticalMin = Integer.MAX_VALUE;
        private int verticalMax = Integer.MIN_VALUE;
        private int count;

        private void include(int horizontalCoord, int verticalCoord) {
            horizontalMin = Math.min(horizontalMin, horizontalCoord);
            horizontalMax = Math.max(horizontalMax, horizontalCoord);
            verticalMin = Math.min(verticalMin, verticalCoord);
            verticalMax = Math.max(verticalMax, verticalCoord);
            count++;
        }
    }
}
