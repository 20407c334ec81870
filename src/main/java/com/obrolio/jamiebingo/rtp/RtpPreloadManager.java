/*
 * Keeps a small per-dimension cache of safe surface positions for random teleports, so a teleport
 * can take one at once instead of searching. While a game is active and random teleport, random
 * effects or Skill Tree mode is on, tick adds at most one position every 120 ticks. It picks the
 * level in turn from the players' levels plus the overworld. poll and pollUnique take positions
 * from the same static map, which tick clears whenever no game is active. A search slower than 5
 * ms pauses tick-driven warming for 600 ticks.
 */
package com.obrolio.jamiebingo.rtp;

import com.obrolio.jamiebingo.addons.effects.EffectRTP;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.LevelSpawnUtil;
import com.obrolio.jamiebingo.util.ServerLevelUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;
import com.obrolio.jamiebingo.util.ServerPlayerUtil;
import com.obrolio.jamiebingo.util.ServerTickUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class RtpPreloadManager {
    /**
     * warmOne adds nothing once a dimension's queue holds this many positions.
     */
    private static final int CACHE_TARGET = 4;
    private static final int PRELOAD_INTERVAL_TICKS = 120;
    private static final int SLOW_SEARCH_BACKOFF_TICKS = 600;
    private static final long SLOW_SEARCH_NANOS = 5_000_000L;

    private static final int SEARCH_RADIUS = 12000;
    private static final Random RANDOM = new Random();

    /**
     * Each queue is first in, first out: positions are appended by warmOne and taken from the
     * front by the poll methods.
     */
    private static final Map<ResourceKey<Level>, ArrayDeque<BlockPos>> CACHED_TARGETS = new HashMap<>();
    /**
     * The value -1 means no backoff is pending.
     */
    private static int backoffUntilTick = -1;
    /**
     * Can exceed the current number of levels, so pickLevelToWarm reduces it before use.
     */
    private static int dimensionCursor = 0;

    private RtpPreloadManager() {}

    public static void tick(MinecraftServer server, BingoGameData data) {
        if (server == null || data == null || !data.isActive()) {
            CACHED_TARGETS.clear();
            return;
        }
        // A Skill Tree match can buy the rtp node.
        boolean shouldWarm = data.rtpEnabled || data.randomEffectsEnabled || data.isSkillTreeMode();
        if (!shouldWarm) {
            return;
        }
        int tick = ServerTickUtil.getTickCount(server);
        // A backoff further ahead than one backoff was set under an earlier server's tick count.
        if (backoffUntilTick > tick && backoffUntilTick <= tick + SLOW_SEARCH_BACKOFF_TICKS) {
            return;
        }
        // Only ticks 0, 120, 240 and so on make a warming attempt.
        if (tick % PRELOAD_INTERVAL_TICKS != 0) {
            return;
        }
        ServerLevel level = pickLevelToWarm(server);
        if (level != null) {
            warmOne(level, tick);
        }
    }

    public static BlockPos poll(ServerLevel level) {
        if (level == null) return null;
        ArrayDeque<BlockPos> queue = CACHED_TARGETS.get(level.dimension());
        if (queue == null || queue.isEmpty()) {
            return null;
        }
        return queue.pollFirst();
    }

    public static BlockPos pollUnique(ServerLevel level, BlockPos last, int minDistance) {
        if (level == null) return null;
        ArrayDeque<BlockPos> queue = CACHED_TARGETS.get(level.dimension());
        if (queue == null || queue.isEmpty()) {
            return null;
        }
        if (last == null || minDistance <= 0) {
            return queue.pollFirst();
        }
        // Cycle through the queue once; rejected candidates go back to the end.
        int size = queue.size();
        double minSq = (double) minDistance * (double) minDistance;
        for (int i = 0; i < size; i++) {
            BlockPos candidate = queue.pollFirst();
            if (candidate == null) {
                continue;
            }
            if (candidate.distSqr(last) >= minSq) {
                return candidate;
            }
            queue.addLast(candidate);
        }
        // No candidate was far enough. The queue keeps all its entries, in rotated order.
        return null;
    }

    /**
     * Passing -1 means a manual warm never starts a backoff.
     */
    public static void warmOne(ServerLevel level) {
        warmOne(level, -1);
    }

    private static void warmOne(ServerLevel level, int currentTick) {
        if (level == null) return;
        ArrayDeque<BlockPos> queue = CACHED_TARGETS.computeIfAbsent(level.dimension(), key -> new ArrayDeque<>());
        if (queue.size() >= CACHE_TARGET) {
            return;
        }
        // The search is centred on the level's spawn with a radius of 12000.
        BlockPos origin = LevelSpawnUtil.getSpawnPos(level);
        long start = System.nanoTime();
        BlockPos pos = EffectRTP.findSafeLoadedSurface(level, origin, RANDOM, SEARCH_RADIUS, 4);
        long elapsed = System.nanoTime() - start;
        // A slow search pauses tick-driven preloading for a while.
        if (currentTick >= 0 && elapsed > SLOW_SEARCH_NANOS) {
            backoffUntilTick = currentTick + SLOW_SEARCH_BACKOFF_TICKS;
        }
        // A failed search adds nothing, and a later attempt tries again.
        if (pos != null) {
            queue.addLast(pos);
        }
    }

    private static ServerLevel pickLevelToWarm(MinecraftServer server) {
        // The set counts a level once, however many players are in it.
        Set<ServerLevel> levels = new HashSet<>();
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            ServerLevel level = ServerPlayerUtil.getLevel(player);
            if (level != null) {
                levels.add(level);
            }
        }
        ServerLevel overworld = ServerLevelUtil.getOverworld(server);
        if (overworld != null) {
            levels.add(overworld);
        }
        if (levels.isEmpty()) {
            return null;
        }
        List<ServerLevel> ordered = new ArrayList<>(levels);
        // floorMod keeps the index valid if the level count shrinks, for example a cursor of 3
        // with 2 levels becomes 1.
        dimensionCursor = Math.floorMod(dimensionCursor, ordered.size());
        ServerLevel selected = ordered.get(dimensionCursor);
        dimensionCursor = (dimensionCursor + 1) % ordered.size();
        return selected;
    }
}
