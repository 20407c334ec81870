/*
 * Lights portals near players while a bingo game runs: every 40 active server ticks the chunks
 * around each player are queued, and each tick at most one queued chunk is worked on. A Nether
 * task looks at a chunk with no Nether portal blocks and builds a fresh lit portal at the first
 * obsidian it finds there. An End task gives eyes to the End portal frames around the chunk and
 * rebuilds a complete lit portal at their most likely centre. The queue and its key set are shared
 * static state: a key enters the set before its task joins the queue, and leaves it when the task
 * is polled. Ending the game or turning the feature off wipes all of it on the next tick.
 */
package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.LevelBoundsUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registered on the Forge event bus for the mod id; every member is static and the private
 * constructor keeps the class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo")
public final class PrelitPortalsHandler {

    /**
     * Only one chunk task runs per server tick, so a scan that queues many chunks is worked off
     * over many ticks; up to 40 tasks can be drained between two scans.
     */
    private static final int MAX_TASKS_PER_TICK = 1;
    /**
     * A 0.8 ms budget, checked before each poll: it can stop further tasks in the same tick but
     * never cuts short a task that has already started.
     */
    private static final long MAX_NANOS_PER_TICK = 800_000L;
    private static final int NEARBY_SCAN_INTERVAL_TICKS = 40;

    private PrelitPortalsHandler() {}

    /**
     * Counts only ticks on which the feature is active. clearCaches resets it, so after a new game
     * starts the first scan comes on the 40th active tick.
     */
    private static long serverTickCounter = 0L;
    /**
     * Pending chunk jobs in arrival order, filled by enqueueNearbyPlayerChunks and drained by
     * onServerTick.
     */
    private static final ConcurrentLinkedQueue<ChunkTask> TASK_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Keys of the tasks now waiting in TASK_QUEUE, so each dimension, portal kind and chunk is
     * queued at most once at a time.
     */
    private static final Set<String> QUEUED_KEYS = ConcurrentHashMap.newKeySet();
    private static final Set<String> PROCESSED_END_REGIONS = ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    @SuppressWarnings("unused")
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Intentionally empty; work is done from the server tick on a time budget.
    }

    @SubscribeEvent
    @SuppressWarnings("unused")
    public static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        // Taken from the lifecycle hooks; when no server is running this is null and the tick does
        // nothing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        BingoGameData data = BingoGameData.get(server);
        // After clamping, 0 turns the feature off, 1 handles Nether portals only, 2 End portals
        // only and 3 both, as tested in processTask and enqueueNearbyPlayerChunks.
        int mode = BingoGameData.clampPrelitPortalsMode(data.prelitPortalsMode);
        // Outside a running game, or with the feature off, the queue, keys and counter are wiped
        // on every tick, so no task carries over into the next game.
        if (!data.active || data.gameStartTick < 0 || mode == 0) {
            clearCaches();
            return;
        }

        serverTickCounter++;
        // Scans fall on active ticks 40, 80, 120 and so on.
        if (serverTickCounter % NEARBY_SCAN_INTERVAL_TICKS == 0L) {
            enqueueNearbyPlayerChunks(server, mode);
        }

        long start = System.nanoTime();
        for (int i = 0; i < MAX_TASKS_PER_TICK; i++) {
            // Elapsed time is measured from the start of this tick's loop, before the next task is
            // polled.
            if (System.nanoTime() - start > MAX_NANOS_PER_TICK) break;
            ChunkTask task = TASK_QUEUE.poll();
            if (task == null) break;
            // The key is released before the task runs, so a later scan may queue the same chunk
            // again; chunks near a player are revisited every 40 ticks while the player stays in
            // range.
            QUEUED_KEYS.remove(task.key);
            processTask(task, mode);
        }
    }

    /**
     * Runs one queued job by unpacking its chunk and applying each portal kind that the task asks
     * for and the current mode still allows. Returns true when a Nether portal was found or built,
     * or when End frames were rebuilt.
     */
    private static boolean processTask(ChunkTask task, int mode) {
        // A task without a level counts as done.
        if (task == null || task.level == null) return true;

        long packed = task.chunkKey;
        // ChunkPos.asLong puts x in the low 32 bits and z in the high 32 bits. For chunk (-3, 5),
        // the int cast keeps the low half, giving -3, and the signed shift gives 5.
        int chunkX = (int) packed;
        int chunkZ = (int) (packed >> 32);
        boolean changed = false;

        // The mode is checked again because it can change between the scan that queued the task
        // and the tick that runs it.
        if (task.tryNether && (mode == 1 || mode == 3)) {
            changed |= applyNetherPortalPrelight(task.level, chunkX, chunkZ);
        }
        if (task.tryEnd && (mode == 2 || mode == 3)) {
            changed |= applyEndPortalPrelight(task.level, chunkX, chunkZ);
        }
        return changed;
    }

    /**
     * Builds a lit Nether portal in a chunk that has none. Returns true if a portal is already
     * there or one was built, and false only when the chunk holds no obsidian or crying obsidian
     * in the searched height range.
     */
    private static boolean applyNetherPortalPrelight(ServerLevel level, int chunkX, int chunkZ) {
        // Inclusive block bounds of the chunk; chunk -2, for example, covers x -32 to -17.
        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        int maxX = minX + 15;
        int maxZ = minZ + 15;
        // The search floor is at least 0 in a Nether-kind level and at least -32 elsewhere, raised
        // further when the level's own minimum is higher.
        int minY = SeparateDimensionManager.kindOf(level.dimension()) == SeparateDimensionManager.Kind.NETHER
                ? Math.max(0, LevelBoundsUtil.getMinY(level))
                : Math.max(-32, LevelBoundsUtil.getMinY(level));
        // The top bound is one below LevelBoundsUtil.getMaxY, and every loop below treats both
        // bounds as inclusive.
        int maxY = LevelBoundsUtil.getMaxY(level) - 1;

        // Chunks that already contain a portal are left alone.
        if (chunkContainsPortal(level, minX, maxX, minZ, maxZ, minY, maxY)) {
            // Counted as success so the chunk is not built on.
            return true;
        }

        BlockPos anchor = null;
        // Columns are scanned x first, then z, then y upward, so the anchor is the lowest obsidian
        // in the first column that has any. The break ends the y loop and the anchor == null tests
        // end the outer two.
        for (int x = minX; x <= maxX && anchor == null; x++) {
            for (int z = minZ; z <= maxZ && anchor == null; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = level.getBlockState(p);
                    if (s.is(Blocks.CRYING_OBSIDIAN) || s.is(Blocks.OBSIDIAN)) {
                        anchor = p;
                        break;
                    }
                }
            }
        }
        // Without obsidian there is nothing to anchor a portal to.
        if (anchor == null) return false;
        
        // Replace nearby obsidian remnants with a clean lit portal frame.
        forceSimpleLitNetherPortal(level, anchor);
        return true;
    }

    private static List<Set<BlockPos>> findRuinedPortalClusters(ServerLevel level,
                                                                int minX, int maxX,
                                                                int minZ, int maxZ,
                                                                int minY, int maxY) {
        Set<BlockPos> candidates = new HashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = level.getBlockState(p);
                    if (s.is(Blocks.CRYING_OBSIDIAN) || s.is(Blocks.OBSIDIAN)) {
                        candidates.add(p);
                    }
                }
            }
        }
        if (candidates.isEmpty()) return List.of();

        Set<BlockPos> visited = new HashSet<>();
        List<Set<BlockPos>> out = new ArrayList<>();
        for (BlockPos start : candidates) {
            if (!visited.add(start)) continue;
            Set<BlockPos> cluster = collectCluster(start, candidates, visited);
            if (cluster.size() < 4) continue;
            BlockPos centroid = clusterCentroid(cluster);
            if (centroid == null) continue;
            out.add(cluster);
        }
        return out;
    }

    private static Set<BlockPos> collectCluster(BlockPos start,
                                                Set<BlockPos> candidates,
                                                Set<BlockPos> visited) {
        Set<BlockPos> out = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        out.add(start);
        queue.add(start);

        while (!queue.isEmpty() && out.size() < 256) {
            BlockPos p = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        BlockPos n = p.offset(dx, dy, dz);
                        if (!candidates.contains(n)) continue;
                        if (visited.add(n)) {
                            out.add(n);
                            queue.add(n);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static BlockPos clusterCentroid(Set<BlockPos> cluster) {
        if (cluster == null || cluster.isEmpty()) return null;
        long sx = 0;
        long sy = 0;
        long sz = 0;
        for (BlockPos p : cluster) {
            sx += p.getX();
            sy += p.getY();
            sz += p.getZ();
        }
        int size = cluster.size();
        return new BlockPos((int) (sx / size), (int) (sy / size), (int) (sz / size));
    }

    private static void rebuildRuinedPortalAsLit(ServerLevel level, Bounds b) {
        int xSpan = Math.max(0, b.maxX - b.minX);
        int zSpan = Math.max(0, b.maxZ - b.minZ);
        int ySpan = Math.max(0, b.maxY - b.minY);
        boolean axisX = xSpan >= zSpan;

        int horizontalSpan = Math.max(xSpan, zSpan);
        int frameWidth = clamp(horizontalSpan + 1, 4, 6);
        int frameHeight = clamp(ySpan + 1, 5, 7);

        int cx = (b.minX + b.maxX) / 2;
        int cz = (b.minZ + b.maxZ) / 2;
        int baseY = clamp(b.minY, LevelBoundsUtil.getMinY(level) + 2, LevelBoundsUtil.getMaxY(level) - frameHeight - 2);

        // Wipe the broken shell before placing a clean lit portal.
        clearPortalObsidianArea(level, b, 3);

        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS,
                axisX ? Direction.Axis.X : Direction.Axis.Z);

        if (axisX) {
            int x0 = cx - frameWidth / 2;
            for (int dx = 0; dx < frameWidth; dx++) {
                for (int dy = 0; dy < frameHeight; dy++) {
                    BlockPos p = new BlockPos(x0 + dx, baseY + dy, cz);
                    boolean frame = dx == 0 || dx == frameWidth - 1 || dy == 0 || dy == frameHeight - 1;
                    level.setBlock(p, frame ? Blocks.OBSIDIAN.defaultBlockState() : portal, 3);
                }
            }
        } else {
            int z0 = cz - frameWidth / 2;
            for (int dz = 0; dz < frameWidth; dz++) {
                for (int dy = 0; dy < frameHeight; dy++) {
                    BlockPos p = new BlockPos(cx, baseY + dy, z0 + dz);
                    boolean frame = dz == 0 || dz == frameWidth - 1 || dy == 0 || dy == frameHeight - 1;
                    level.setBlock(p, frame ? Blocks.OBSIDIAN.defaultBlockState() : portal, 3);
                }
            }
        }
    }

    private static void clearPortalObsidianArea(ServerLevel level, Bounds b, int expand) {
        int ex = Math.max(1, expand);
        for (int x = b.minX - ex; x <= b.maxX + ex; x++) {
            for (int z = b.minZ - ex; z <= b.maxZ + ex; z++) {
                for (int y = b.minY - ex; y <= b.maxY + ex; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = level.getBlockState(p);
                    if (s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN) || s.is(Blocks.NETHER_PORTAL)) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    /**
     * Gives an eye to every End portal frame within 16 blocks of the chunk, then rebuilds one
     * complete lit portal around the most likely centre. Returns false when the level is not
     * overworld-kind or no frame is found.
     */
    private static boolean applyEndPortalPrelight(ServerLevel level, int chunkX, int chunkZ) {
        // End frames are looked for only in an overworld (the lobby's or a play overworld).
        if (SeparateDimensionManager.kindOf(level.dimension()) != SeparateDimensionManager.Kind.OVERWORLD) return false;

        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        int maxX = minX + 15;
        int maxZ = minZ + 15;
        int minY = LevelBoundsUtil.getMinY(level);
        // Frames are searched no higher than y 96, or one below the level's top if that is lower.
        int maxY = Math.min(LevelBoundsUtil.getMaxY(level) - 1, 96);

        Set<BlockPos> frames = new HashSet<>();
        // The scan covers a 48x48 column square, the chunk plus 16 blocks on each side; chunk 0,
        // for example, gives x -16 to 31.
        for (int x = minX - 16; x <= maxX + 16; x++) {
            for (int z = minZ - 16; z <= maxZ + 16; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).is(Blocks.END_PORTAL_FRAME)) continue;
                    frames.add(pos);
                }
            }
        }
        if (frames.isEmpty()) return false;

        // Eyes go into every frame found, including frames far from the centre that the rebuild
        // does not touch.
        for (BlockPos frame : frames) {
            forceEye(level, frame);
        }

        BlockPos center = findLikelyEndPortalCenter(level, frames);
        if (center == null) {
            // Fallback centre when no candidate scores 3 or more: the middle of the frames'
            // bounding box at their lowest y. Integer division rounds toward zero, so x spanning
            // -5 to 0 gives -2.
            Bounds b = boundsOf(frames);
            if (b == null) return false;
            center = new BlockPos((b.minX + b.maxX) / 2, b.minY, (b.minZ + b.maxZ) / 2);
        }
        // Rebuild a complete frame around the center.
        rebuildEndPortalAt(level, center);
        return true;
    }

    /**
     * Tries each position in a 5x5 square around every frame, at that frame's height, as a portal
     * centre, and keeps the one whose ring holds the most frames. Ties keep the first candidate
     * met, so among equal scores the pick follows HashSet iteration order. Returns null unless the
     * best ring holds at least 3 frames, such as one complete side.
     */
    private static BlockPos findLikelyEndPortalCenter(ServerLevel level, Set<BlockPos> frames) {
        if (frames == null || frames.isEmpty()) return null;

        int bestScore = -1;
        BlockPos bestCenter = null;
        for (BlockPos frame : frames) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos c = new BlockPos(frame.getX() + dx, frame.getY(), frame.getZ() + dz);
                    int score = scoreEndPortalCenter(level, c);
                    if (score > bestScore) {
                        bestScore = score;
                        bestCenter = c;
                    }
                }
            }
        }
        return bestScore >= 3 ? bestCenter : null;
    }

    /**
     * Counts End portal frames on the twelve ring positions of a centre, three per side at
     * distance 2 with the corners left out, so the score ranges from 0 to 12.
     */
    private static int scoreEndPortalCenter(ServerLevel level, BlockPos c) {
        int score = 0;
        for (int dx = -1; dx <= 1; dx++) {
            if (level.getBlockState(new BlockPos(c.getX() + dx, c.getY(), c.getZ() - 2)).is(Blocks.END_PORTAL_FRAME)) score++;
            if (level.getBlockState(new BlockPos(c.getX() + dx, c.getY(), c.getZ() + 2)).is(Blocks.END_PORTAL_FRAME)) score++;
        }
        for (int dz = -1; dz <= 1; dz++) {
            if (level.getBlockState(new BlockPos(c.getX() - 2, c.getY(), c.getZ() + dz)).is(Blocks.END_PORTAL_FRAME)) score++;
            if (level.getBlockState(new BlockPos(c.getX() + 2, c.getY(), c.getZ() + dz)).is(Blocks.END_PORTAL_FRAME)) score++;
        }
        return score;
    }

    /**
     * Rebuilds a full End portal at the centre's height: it removes old frames and portal blocks,
     * places the twelve frames with eyes, then fills the 3x3 interior.
     */
    private static void rebuildEndPortalAt(ServerLevel level, BlockPos center) {
        if (center == null) return;
        int cx = center.getX();
        int cz = center.getZ();
        int y = center.getY();

        // Clear old broken/partial portal content near center first.
        for (int x = cx - 6; x <= cx + 6; x++) {
            for (int z = cz - 6; z <= cz + 6; z++) {
                BlockPos p = new BlockPos(x, y, z);
                BlockState s = level.getBlockState(p);
                // Only frame and portal blocks within 6 blocks of the centre at this single y are
                // removed; those at other heights stay.
                if (s.is(Blocks.END_PORTAL_FRAME) || s.is(Blocks.END_PORTAL)) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // Rebuild full 3x3 vanilla-like frame with all eyes set, then fill portal cells.
        for (int dx = -1; dx <= 1; dx++) {
            // Each frame faces the centre: the row at z-2 faces SOUTH, the row at z+2 NORTH, the
            // column at x-2 EAST and the column at x+2 WEST.
            setEndFrame(level, new BlockPos(cx + dx, y, cz - 2), Direction.SOUTH);
            setEndFrame(level, new BlockPos(cx + dx, y, cz + 2), Direction.NORTH);
        }
        for (int dz = -1; dz <= 1; dz++) {
            setEndFrame(level, new BlockPos(cx - 2, y, cz + dz), Direction.EAST);
            setEndFrame(level, new BlockPos(cx + 2, y, cz + dz), Direction.WEST);
        }

        // The interior is filled only after all twelve frames are in place.
        fillEndPortal(level, new BlockPos(cx, y, cz));
    }

    /**
     * Builds an X-axis portal whose frame spans x from anchor.x-1 to anchor.x+2 and y0 to y0+4 at
     * the anchor's z. An anchor at (100, 40, 7) with y0 40 gives a frame at x 99..102, y 40..44
     * and portal cells at x 100..101, y 41..43.
     */
    private static void forceSimpleLitNetherPortal(ServerLevel level, BlockPos anchor) {
        if (anchor == null) return;

        // Standard clean portal interior size: 2x3 inner cells.
        int y0 = clamp(anchor.getY(), LevelBoundsUtil.getMinY(level) + 3, LevelBoundsUtil.getMaxY(level) - 7);
        // y0 stays at least 3 above the level's minimum and 7 below its maximum, so the frame and
        // the cleared rows above and below it fit; if the level is too short for both limits,
        // clamp returns the lower one.
        int x0 = anchor.getX() - 1;
        int z = anchor.getZ();

        // Remove stale/broken frame remnants in a tight box around the location.
        for (int dx = -1; dx <= 4; dx++) {
            for (int dy = -1; dy <= 5; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = new BlockPos(x0 + dx, y0 + dy, z + dz);
                    BlockState s = level.getBlockState(p);
                    // Bedrock is kept. Only obsidian, crying obsidian and portal blocks are
                    // cleared from the box; other blocks stay unless they sit on a frame or cell
                    // position, which the steps below overwrite.
                    if (s.is(Blocks.BEDROCK)) continue;
                    if (s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN) || s.is(Blocks.NETHER_PORTAL)) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }

        // Rebuild a complete vanilla gateway: 4x5 frame and 2x3 lit portal cells.
        for (int dx = 0; dx < 4; dx++) {
            for (int dy = 0; dy < 5; dy++) {
                BlockPos p = new BlockPos(x0 + dx, y0 + dy, z);
                // Edge positions of the 4x5 rectangle become obsidian; the 2x3 inside is left for
                // the portal cells.
                boolean frame = dx == 0 || dx == 3 || dy == 0 || dy == 4;
                if (frame) {
                    level.setBlock(p, Blocks.OBSIDIAN.defaultBlockState(), 3);
                }
            }
        }
        // The cells are placed after the frame, so each one already has its obsidian border when
        // the flag-3 neighbour updates run; axis X matches a frame laid along x.
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState()
                .setValue(NetherPortalBlock.AXIS, Direction.Axis.X);
        for (int dx = 1; dx <= 2; dx++) {
            for (int dy = 1; dy <= 3; dy++) {
                level.setBlock(new BlockPos(x0 + dx, y0 + dy, z), portal, 3);
            }
        }
    }

    /**
     * Places one End portal frame with the given facing and an eye; the hasProperty checks avoid
     * setValue, which throws for a property the state lacks.
     */
    private static void setEndFrame(ServerLevel level, BlockPos pos, Direction facing) {
        BlockState state = Blocks.END_PORTAL_FRAME.defaultBlockState();
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }
        if (state.hasProperty(BlockStateProperties.EYE)) {
            state = state.setValue(BlockStateProperties.EYE, Boolean.TRUE);
        }
        level.setBlock(pos, state, 3);
    }

    private static void enqueue(ChunkTask task) {
        // A task with no usable key is dropped, since the key is what prevents duplicates.
        if (task == null || task.key == null || task.key.isBlank()) return;
        // add returns false for a key that is already waiting, so duplicates from overlapping
        // players or repeated scans never reach the queue.
        if (!QUEUED_KEYS.add(task.key)) return;
        TASK_QUEUE.add(task);
    }

    /**
     * Queues a cross of five chunks around each player for each portal kind the mode enables and
     * the player's dimension kind allows; End-kind dimensions get no tasks.
     */
    private static void enqueueNearbyPlayerChunks(MinecraftServer server, int mode) {
        if (server == null) return;
        boolean doNether = mode == 1 || mode == 3;
        boolean doEnd = mode == 2 || mode == 3;
        if (!(doNether || doEnd)) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players with no level, or one that is not a ServerLevel, are skipped.
            if (player == null || player.level() == null) continue;
            if (!(player.level() instanceof ServerLevel level)) continue;

            // Nether portals are built in an overworld and a Nether, End portals only in an
            // overworld; the play dimensions count by their kind.
            SeparateDimensionManager.Kind kind = SeparateDimensionManager.kindOf(level.dimension());
            boolean netherDim = kind == SeparateDimensionManager.Kind.OVERWORLD || kind == SeparateDimensionManager.Kind.NETHER;
            boolean endDim = kind == SeparateDimensionManager.Kind.OVERWORLD;

            // A shift by 4 floors to the chunk index, including negatives: x -1 gives chunk -1,
            // and x 16 gives chunk 1.
            int playerChunkX = player.blockPosition().getX() >> 4;
            int playerChunkZ = player.blockPosition().getZ() >> 4;
            String dimId = String.valueOf(level.dimension());

            // Player's chunk plus its four cardinal neighbours.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // The cross keeps five of the nine offsets: the centre and the four where |dx|
                    // + |dz| = 1.
                    if (Math.abs(dx) + Math.abs(dz) > 1) continue; // cross pattern
                    int cx = playerChunkX + dx;
                    int cz = playerChunkZ + dz;
                    long chunkKey = ChunkPos.asLong(cx, cz);

                    if (doNether && netherDim) {
                        // Keys join the dimension's string form, |N| or |E|, and the packed chunk,
                        // so one chunk can wait as a Nether task and an End task at once.
                        enqueue(new ChunkTask(level, chunkKey, true, false, dimId + "|N|" + chunkKey));
                    }
                    if (doEnd && endDim) {
                        enqueue(new ChunkTask(level, chunkKey, false, true, dimId + "|E|" + chunkKey));
                    }
                }
            }
        }
    }

    /**
     * Empties all shared state and resets the scan counter; it runs on every tick while the
     * feature is inactive.
     */
    private static void clearCaches() {
        TASK_QUEUE.clear();
        QUEUED_KEYS.clear();
        PROCESSED_END_REGIONS.clear();
        serverTickCounter = 0L;
    }

    /**
     * Stops at the first Nether portal block; a chunk with none costs a read of every block in the
     * box, 256 columns times the height range.
     */
    private static boolean chunkContainsPortal(ServerLevel level, int minX, int maxX, int minZ, int maxZ, int minY, int maxY) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.getBlockState(p).is(Blocks.NETHER_PORTAL)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the 3x3 END_PORTAL interior no matter what was there, then gives eyes to whatever
     * frames stand on the twelve ring positions; ring positions without a frame are left as they
     * are.
     */
    private static void fillEndPortal(ServerLevel level, BlockPos center) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos p = new BlockPos(center.getX() + dx, center.getY(), center.getZ() + dz);
                level.setBlock(p, Blocks.END_PORTAL.defaultBlockState(), 3);
            }
        }
        // Ensure any existing frame blocks keep eyes enabled.
        for (int dx = -1; dx <= 1; dx++) {
            forceEye(level, new BlockPos(center.getX() + dx, center.getY(), center.getZ() - 2));
            forceEye(level, new BlockPos(center.getX() + dx, center.getY(), center.getZ() + 2));
        }
        for (int dz = -1; dz <= 1; dz++) {
            forceEye(level, new BlockPos(center.getX() - 2, center.getY(), center.getZ() + dz));
            forceEye(level, new BlockPos(center.getX() + 2, center.getY(), center.getZ() + dz));
        }
    }

    private static void forceEye(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only End portal frames are changed; the state is written back even if the eye was
        // already set.
        if (!state.is(Blocks.END_PORTAL_FRAME)) return;
        if (state.hasProperty(BlockStateProperties.EYE)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.EYE, Boolean.TRUE), 3);
        }
    }

    /**
     * One pending job: the level to work in, the packed chunk position, the portal kinds to try
     * and the key matched against QUEUED_KEYS. Each task queued by enqueueNearbyPlayerChunks sets
     * exactly one of the two flags.
     */
    private static final class ChunkTask {
        private final ServerLevel level;
        private final long chunkKey;
        private final boolean tryNether;
        private final boolean tryEnd;
        private final String key;

        private ChunkTask(ServerLevel level, long chunkKey, boolean tryNether, boolean tryEnd, String key) {
            this.level = level;
            this.chunkKey = chunkKey;
            this.tryNether = tryNether;
            this.tryEnd = tryEnd;
            this.key = key;
        }
    }

    /**
     * Inclusive block extremes whose components run min then max for X, then Y, then Z, not all
     * minimums first.
     */
    private record Bounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {}

    /**
     * Returns null for a null or empty set; a single point gives equal minimum and maximum on
     * every axis.
     */
    private static Bounds boundsOf(Set<BlockPos> points) {
        if (points == null || points.isEmpty()) return null;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : points) {
            if (p.getX() < minX) minX = p.getX();
            if (p.getY() < minY) minY = p.getY();
            if (p.getZ() < minZ) minZ = p.getZ();
            if (p.getX() > maxX) maxX = p.getX();
            if (p.getY() > maxY) maxY = p.getY();
            if (p.getZ() > maxZ) maxZ = p.getZ();
        }
        return new Bounds(minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Returns min for values below it and max for values above it; if min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
