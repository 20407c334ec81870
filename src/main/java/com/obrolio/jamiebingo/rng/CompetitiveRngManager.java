/*
 * Derives per-player, per-action random seeds so that, while a bingo game is active with world RNG
 * disabled, every player's n-th action in a domain rolls from the same seed. One Session per
 * server holds a base seed built from the world seed, plus ordinal counters keyed by player UUID
 * and normalized domain. randomFor, equalizeObservedInt and the loot helpers all advance those
 * counters. Loot rolls are first attributed to a player by resolveCausalPlayer. reset drops the
 * session, so every counter restarts at zero.
 */
package com.obrolio.jamiebingo.rng;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.EntityServerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class CompetitiveRngManager {
    /**
     * WeakHashMap is not thread-safe, so every access goes through synchronized (SESSIONS). Its
     * weak keys let a discarded server's session be collected.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new WeakHashMap<>();

    private CompetitiveRngManager() {}

    public static boolean isEqualized(@Nullable MinecraftServer server) {
        if (server == null) return false;
        BingoGameData data = BingoGameData.get(server);
        return data != null && data.isActive() && !data.worldRngEnabled;
    }

    public static void reset(@Nullable MinecraftServer server) {
        if (server == null) return;
        synchronized (SESSIONS) {
            SESSIONS.remove(server);
        }
    }

    public static @Nullable RandomSource randomFor(@Nullable Player player, String domain) {
        if (!(player instanceof ServerPlayer serverPlayer)) return null;
        MinecraftServer server = EntityServerUtil.getServer(serverPlayer);
        if (!isEqualized(server)) return null;

        Session session = session(server);
        // Each call consumes one ordinal, starting at 0, so requesting twice for one action
        // advances the counter twice.
        long ordinal = session.nextOrdinal(serverPlayer.getUUID(), normalizeDomain(domain));
        // The seed depends on the base seed, domain and ordinal but not on the player, which is
        // what makes the n-th action match across players.
        return RandomSource.create(actionSeed(session.baseSeed, domain, ordinal));
    }

    public static long nextActionSeed(@Nullable Player player, String domain, long fallback) {
        RandomSource random = randomFor(player, domain);
        return random == null ? fallback : random.nextLong();
    }

    /**
     * Replaces an observed value with the first value recorded for the same domain and
     * per-player action ordinal, so every player's n-th such action yields the same result.
     */
    public static int equalizeObservedInt(@Nullable Player player, String domain, int observed) {
        if (!(player instanceof ServerPlayer serverPlayer)) return observed;
        MinecraftServer server = EntityServerUtil.getServer(serverPlayer);
        if (!isEqualized(server)) return observed;

        Session session = session(server);
        // The observed: prefix keeps these counters separate from randomFor's counters for the
        // same domain string.
        String normalized = normalizeDomain("observed:" + domain);
        long ordinal = session.nextOrdinal(serverPlayer.getUUID(), normalized);
        // Example: player A's first zombie kill drops 5 XP and stores 5 under ordinal 0. Player
        // B's first zombie kill rolls 3 but returns 5. A's second kill uses ordinal 1 and stores
        // whatever it rolls.
        return session.observedValues.computeIfAbsent(new ResultKey(normalized, ordinal), ignored -> observed);
    }

    public static int sharedInitialInt(@Nullable MinecraftServer server, String domain) {
        if (!isEqualized(server)) return 0;
        Session session = session(server);
        // Ordinal 0 is fixed and no counter advances, so the same domain always returns the same
        // int. Because the base seed comes from the world seed, the value also survives reset.
        return RandomSource.create(actionSeed(session.baseSeed, "initial:" + domain, 0L)).nextInt();
    }

    public static @Nullable RandomSource randomForLoot(LootParams params, String lootTableId) {
        if (params == null) return null;
        ServerPlayer player = resolveCausalPlayer(params);
        if (player == null) return null;
        return randomFor(player, "loot:" + normalizeDomain(lootTableId));
    }

    public static @Nullable ServerPlayer resolveCausalPlayer(LootParams params) {
        if (params == null) return null;

        // Candidates are tried from most to least direct: the last damaging player, the attackers,
        // the damage source's causing and direct entities, the looted entity, an interacting
        // entity, then the nearest player within 16 blocks of the origin or of this entity.
        ServerPlayer player = asPlayer(params.contextMap().get(LootContextParams.LAST_DAMAGE_PLAYER));
        if (player != null) return player;

        player = playerFromEntity(params.contextMap().get(LootContextParams.ATTACKING_ENTITY));
        if (player != null) return player;

        player = playerFromEntity(params.contextMap().get(LootContextParams.DIRECT_ATTACKING_ENTITY));
        if (player != null) return player;

        DamageSource source = params.contextMap().get(LootContextParams.DAMAGE_SOURCE);
        if (source != null) {
            player = playerFromEntity(source.getEntity());
            if (player != null) return player;
            player = playerFromEntity(source.getDirectEntity());
            if (player != null) return player;
        }

        Entity thisEntity = params.contextMap().get(LootContextParams.THIS_ENTITY);
        player = playerFromEntity(thisEntity);
        if (player != null) return player;

        player = playerFromEntity(params.contextMap().get(LootContextParams.INTERACTING_ENTITY));
        if (player != null) return player;

        ServerLevel level = params.getLevel();
        Vec3 origin = params.contextMap().get(LootContextParams.ORIGIN);
        if (level != null && origin != null) {
            Player nearest = level.getNearestPlayer(origin.x, origin.y, origin.z, 16.0D, false);
            if (nearest instanceof ServerPlayer serverPlayer) return serverPlayer;
        }

        if (level != null && thisEntity != null) {
            Player nearest = level.getNearestPlayer(thisEntity, 16.0D);
            if (nearest instanceof ServerPlayer serverPlayer) return serverPlayer;
        }

        return null;
    }

    public static String entityDomain(Entity entity) {
        if (entity == null) return "unknown";
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Entity types absent from the registry fall back to the Java class name, so each class
        // still gets its own domain.
        return id == null ? entity.getClass().getName() : id.toString();
    }

    private static @Nullable ServerPlayer playerFromEntity(@Nullable Entity entity) {
        if (entity instanceof ServerPlayer player) return player;
        // This is checked before Projectile because a fishing hook is also a projectile, and this
        // branch uses its player-owner accessor.
        if (entity instanceof FishingHook hook) return asPlayer(hook.getPlayerOwner());
        if (entity instanceof Projectile projectile) return asPlayer(projectile.getOwner());
        return null;
    }

    private static @Nullable ServerPlayer asPlayer(@Nullable Entity entity) {
        return entity instanceof ServerPlayer player ? player : null;
    }

    private static Session session(MinecraftServer server) {
        synchronized (SESSIONS) {
            return SESSIONS.computeIfAbsent(server, ignored -> {
                long worldSeed;
                try {
                    worldSeed = server.getWorldGenSettings().options().seed();
                } catch (Throwable ignoredSeed) {
                    worldSeed = 5350642809382783310L;
                }
                return new Session(mix64(worldSeed ^ 0x524E47455155414CL));
            });
        }
    }

    private static long actionSeed(long baseSeed, String domain, long ordinal) {
        // The domain hash and the mixed ordinal are XORed into the base seed and mixed again.
        // Multiplying by the 64-bit golden-ratio constant spreads consecutive ordinals apart
        // before mixing.
        return mix64(baseSeed ^ hash64(normalizeDomain(domain)) ^ mix64(ordinal * 0x9E3779B97F4A7C15L));
    }

    private static String normalizeDomain(String domain) {
        // Null or blank domains share generic. Case and surrounding spaces are ignored, so "
        // Loot:X " and "loot:x" are one domain.
        return domain == null || domain.isBlank() ? "generic" : domain.trim().toLowerCase(Locale.ROOT);
    }

    private static long hash64(String value) {
        // This is 64-bit FNV-1a over the UTF-8 bytes: XOR in each unsigned byte, then multiply by
        // the FNV prime.
        long hash = 0xCBF29CE484222325L;
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            hash ^= (b & 0xFFL);
            hash *= 0x100000001B3L;
        }
        return hash;
    }

    private static long mix64(long value) {
        // This is the SplitMix64 finalizer: xor-shift and multiply rounds that spread every input
        // bit across the result.
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private record CounterKey(UUID playerId, String domain) {}
    private record ResultKey(String domain, long ordinal) {}

    private static final class Session {
        private final long baseSeed;
        private final Map<CounterKey, Long> counters = new ConcurrentHashMap<>();
        /**
         * Holds the first value recorded for each domain and ordinal. Entries stay until the whole
         * session is dropped.
         */
        private final Map<ResultKey, Integer> observedValues = new ConcurrentHashMap<>();

        private Session(long baseSeed) {
            this.baseSeed = baseSeed;
        }

        private long nextOrdinal(UUID playerId, String domain) {
            // merge stores 1 for a new key or adds 1 to an existing one, so subtracting 1 yields 0
            // on the first call and 1 on the second. ConcurrentHashMap makes each per-key
            // increment atomic.
            return counters.merge(new CounterKey(playerId, domain), 1L, Long::sum) - 1L;
        }
    }
}
