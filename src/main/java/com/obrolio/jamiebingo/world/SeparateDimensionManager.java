/*
 * Maps bingo players to the jamiebingo dimensions they play in, and keeps a seed, a clock offset
 * and overworld weather state for each of those dimensions. The game data's flags choose the mode:
 * one shared set, one set per team, or one set per player. ownerForPlayer turns a player into an
 * owner id, and key builds that id into a dimension path that ends in the Kind's path. Dimensions
 * registered through registerLevelSeed get a local clock offset, which the clock wrappers, sleep
 * handling and network sync read and update through three static concurrent maps. Managed
 * overworlds keep a copy of the shared weather that follows it unless sleep has cleared that
 * dimension.
 */
package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketSeparateWorldTime;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.ClockInstance;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;

public final class SeparateDimensionManager {

    /**
     * Path prefixes under the jamiebingo namespace: ROOT for plain separate dimensions, the other
     * two for imported-template and generated managed dimensions. isManagedGameplayDimension and
     * kindOf recognise managed keys by these prefixes.
     */
    private static final String ROOT = "separate/";
    private static final String IMPORTED_ROOT = "imported/";
    private static final String GENERATED_ROOT = "generated/";
    /**
     * Fixed owner id given to every player when managed dimensions are on but not separated, so
     * all players resolve to the one "shared" set of keys.
     */
    private static final UUID SHARED_IMPORTED_OWNER = new UUID(0L, 1L);

    /**
     * Seeds recorded per managed dimension; only registerLevelSeed adds entries.
     */
    private static final Map<ResourceKey<Level>, Long> LEVEL_SEEDS = new ConcurrentHashMap<>();
    /**
     * A key's presence here is what gives a dimension a local clock (see hasLocalClock), and its
     * value is added to the default clock's total ticks. Entries are written by registration, by
     * owner offset updates and by offsets synced from the server.
     */
    private static final Map<ResourceKey<Level>, Long> LEVEL_TIME_OFFSETS = new ConcurrentHashMap<>();
    /**
     * Weather per managed overworld, created on first use; it is emptied at game start so each
     * entry is copied afresh from the shared weather.
     */
    private static final Map<ResourceKey<Level>, LocalWeather> LEVEL_WEATHER = new ConcurrentHashMap<>();

    /**
     * Dimension kind; path is the last segment of every managed key, and kindOf and pairedKey
     * match on it.
     */
    public enum Kind {
        OVERWORLD("overworld"),
        NETHER("the_nether"),
        END("the_end");

        private final String path;

        Kind(String path) {
            this.path = path;
        }

        public String path() {
            return path;
        }
    }

    private SeparateDimensionManager() {
    }

    /**
     * Any of the three mode flags turns the manager on; null data counts as off.
     */
    public static boolean enabled(BingoGameData data) {
        return data != null && (
                data.usesSeparateDimensions() ||
                        data.worldUseImportedTemplate ||
                        data.worldUseManagedGameplayDimensions
        );
    }

    /**
     * Resolves the owner from a bare player id. It gives the shared id when managed dimensions are
     * not separated, the player's own id in per-player mode, and otherwise the player's team,
     * which may be null for a player without a team.
     */
    public static UUID ownerForPlayer(MinecraftServer server, BingoGameData data, UUID playerId) {
        if (server == null || data == null || playerId == null || !enabled(data)) {
            return null;
        }

        // Shared mode is checked first, so it wins even when per-player mode is also set.
        if ((data.worldUseImportedTemplate || data.worldUseManagedGameplayDimensions) && !data.usesSeparateDimensions()) {
            return SHARED_IMPORTED_OWNER;
        }

        if (data.usesPerPlayerDimensions()) {
            return playerId;
        }

        return TeamData.get(server).getTeamForPlayer(playerId);
    }

    /**
     * Works like the id overload, but in team mode a player with no team is assigned one through
     * ensureAssigned, so an online player normally gets an owner.
     */
    public static UUID ownerForPlayer(MinecraftServer server, BingoGameData data, ServerPlayer player) {
        if (player == null) {
            return null;
        }

        UUID playerId = EntityUtil.getUUID(player);
        UUID owner = ownerForPlayer(server, data, playerId);

        // Assignment only happens when owners are teams; in per-player mode a null owner is
        // returned unchanged.
        if (owner == null && server != null && data != null && enabled(data) && !data.usesPerPlayerDimensions()) {
            owner = TeamData.get(server).ensureAssigned(player);
        }

        return owner;
    }

    /**
     * Collects the owners of listed participants first, then those of online players; the linked
     * set drops duplicates and keeps first-seen order. Resolving online players may assign them
     * teams as a side effect. Returns an empty set when the manager is off.
     */
    public static Set<UUID> activeOwners(MinecraftServer server, BingoGameData data) {
        Set<UUID> owners = new LinkedHashSet<>();
        if (server == null || !enabled(data)) {
            return owners;
        }

        for (UUID participant : data.participants) {
            UUID owner = ownerForPlayer(server, data, participant);
            if (owner != null) {
                owners.add(owner);
            }
        }

        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            UUID owner = ownerForPlayer(server, data, player);
            if (owner != null) {
                owners.add(owner);
            }
        }

        return owners;
    }

    /**
     * Builds the key for an owner and kind. Managed mode gives imported/ or generated/, then the
     * dimension id (lower-cased, or "current" when blank), then "shared" or scope/owner. Separate
     * mode gives separate/scope/owner. Example: a team owner in separate mode yields
     * jamiebingo:separate/team/<32 hex digits>/the_nether.
     */
    public static ResourceKey<Level> key(BingoGameData data, UUID owner, Kind kind) {
        if (data == null || owner == null || kind == null) {
            return null;
        }

        if (data.worldUseImportedTemplate || data.worldUseManagedGameplayDimensions) {
            String generation = data.worldImportedDimensionId == null || data.worldImportedDimensionId.isBlank()
                    ? "current"
                    : data.worldImportedDimensionId.toLowerCase(Locale.ROOT);

            String ownerPath;
            if (!data.usesSeparateDimensions()) {
                ownerPath = "shared";
            } else {
                String scope = data.usesPerPlayerDimensions() ? "player" : "team";
                // Dropping the dashes and lower-casing turns the UUID into 32 lower-case hex
                // characters that fit in a resource path.
                String compactOwner = owner.toString().replace("-", "").toLowerCase(Locale.ROOT);
                ownerPath = scope + "/" + compactOwner;
            }
            // The imported flag wins over the generated one when both are set.
            String root = data.worldUseImportedTemplate ? IMPORTED_ROOT : GENERATED_ROOT;

            Identifier imported = Identifier.fromNamespaceAndPath(
                    "jamiebingo",
                    root + generation + "/" + ownerPath + "/" + kind.path()
            );

            return ResourceKey.create(Registries.DIMENSION, imported);
        }

        String scope = data.usesPerPlayerDimensions() ? "player" : "team";
        String compactOwner = owner.toString().replace("-", "").toLowerCase(Locale.ROOT);

        Identifier id = Identifier.fromNamespaceAndPath(
                "jamiebingo",
                ROOT + scope + "/" + compactOwner + "/" + kind.path()
        );

        return ResourceKey.create(Registries.DIMENSION, id);
    }

    /**
     * Returns null when the manager is off, when the player has no owner, or when the server has
     * no level loaded for the key.
     */
    public static ServerLevel levelFor(
            MinecraftServer server,
            BingoGameData data,
            ServerPlayer player,
            Kind kind
    ) {
        if (server == null || player == null || !enabled(data)) {
            return null;
        }

        UUID owner = ownerForPlayer(server, data, player);
        ResourceKey<Level> key = key(data, owner, kind);
        return key == null ? null : server.getLevel(key);
    }

    /**
     * Falls back to the vanilla overworld when the player has no owner overworld.
     */
    public static ServerLevel overworldFor(MinecraftServer server, BingoGameData data, ServerPlayer player) {
        ServerLevel separated = levelFor(server, data, player, Kind.OVERWORLD);
        return separated != null ? separated : server == null ? null : server.getLevel(Level.OVERWORLD);
    }

    /**
     * Only matches keys under separate/, not keys under the imported or generated roots.
     */
    public static boolean isSeparateDimension(ResourceKey<Level> key) {
        if (key == null || key.identifier() == null) {
            return false;
        }

        var id = key.identifier();
        return "jamiebingo".equals(id.getNamespace()) && id.getPath().startsWith(ROOT);
    }

    public static boolean isManagedGameplayDimension(ResourceKey<Level> key) {
        if (key == null || key.identifier() == null) {
            return false;
        }

        var id = key.identifier();
        return "jamiebingo".equals(id.getNamespace())
                && (id.getPath().startsWith(ROOT)
                || id.getPath().startsWith(IMPORTED_ROOT)
                || id.getPath().startsWith(GENERATED_ROOT));
    }

    /**
     * Vanilla keys map straight to their kind. Managed keys are read by their last path segment,
     * so a path ending in /the_end gives END. Any other key, or a managed path with an unknown
     * ending, gives null.
     */
    public static Kind kindOf(ResourceKey<Level> key) {
        if (key == null) {
            return null;
        }
        if (key == Level.OVERWORLD || Level.OVERWORLD.equals(key)) {
            return Kind.OVERWORLD;
        }
        if (key == Level.NETHER || Level.NETHER.equals(key)) {
            return Kind.NETHER;
        }
        if (key == Level.END || Level.END.equals(key)) {
            return Kind.END;
        }

        if (!isManagedGameplayDimension(key)) {
            return null;
        }

        String path = key.identifier().getPath();
        for (Kind kind : Kind.values()) {
            if (path.endsWith("/" + kind.path())) {
                return kind;
            }
        }

        return null;
    }

    public static boolean isKind(ResourceKey<Level> key, Kind kind) {
        return kind != null && kindOf(key) == kind;
    }

    public static boolean isKind(ServerLevel level, Kind kind) {
        return level != null && isKind(level.dimension(), kind);
    }

    /**
     * Swaps the last path segment for the target kind's path and keeps the owner's prefix, so
     * separate/team/abc/overworld with END becomes separate/team/abc/the_end. The result is not
     * checked to exist. Unmanaged keys give null.
     */
    public static ResourceKey<Level> pairedKey(ResourceKey<Level> source, Kind targetKind) {
        if (!isManagedGameplayDimension(source) || targetKind == null) {
            return null;
        }

        Identifier sourceId = source.identifier();
        String path = sourceId.getPath();
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }

        Identifier targetId = Identifier.fromNamespaceAndPath(
                sourceId.getNamespace(),
                path.substring(0, slash + 1) + targetKind.path()
        );
        return ResourceKey.create(Registries.DIMENSION, targetId);
    }

    /**
     * With sameSeed or no owner, every owner shares baseSeed. Otherwise the same base and owner
     * always give the same mixed value, so each owner's world seed can be reproduced.
     */
    public static long seedForOwner(long baseSeed, UUID owner, boolean sameSeed) {
        if (sameSeed || owner == null) {
            return baseSeed;
        }

        // Deterministically mix the owner's UUID into the base seed.
        long mixed = baseSeed
                ^ owner.getMostSignificantBits()
                ^ Long.rotateLeft(owner.getLeastSignificantBits(), 23);
        mixed ^= 0x9E3779B97F4A7C15L;
        // Xor-shift and multiply rounds spread the input bits across the whole result.
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * Registering also starts the dimension's local clock at offset zero, replacing any earlier
     * offset. Unmanaged keys are ignored.
     */
    public static void registerLevelSeed(ResourceKey<Level> key, long seed) {
        if (key != null && isManagedGameplayDimension(key)) {
            LEVEL_SEEDS.put(key, seed);
            LEVEL_TIME_OFFSETS.put(key, 0L);
        }
    }

    public static Long registeredLevelSeed(ResourceKey<Level> key) {
        return key == null ? null : LEVEL_SEEDS.get(key);
    }

    /**
     * Afterwards no dimension has a local clock, so adjustedClockTime returns null and clock reads
     * fall back to the default clock.
     */
    public static void clearRegisteredLevelSeeds() {
        LEVEL_SEEDS.clear();
        LEVEL_TIME_OFFSETS.clear();
        LEVEL_WEATHER.clear();
    }

    /**
     * Zeroes the offsets but keeps their keys, so registered dimensions keep their local clocks.
     */
    public static void resetEnvironmentForGameStart(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (ResourceKey<Level> key : LEVEL_TIME_OFFSETS.keySet()) {
            LEVEL_TIME_OFFSETS.put(key, 0L);
        }
        // Dropped weather entries are recreated from the shared weather on next access.
        LEVEL_WEATHER.clear();

        for (ServerLevel level : server.getAllLevels()) {
            if (isManagedGameplayDimension(level.dimension())) {
                // Cached environment values depend on the clock, so they are invalidated after the
                // offsets change.
                level.environmentAttributes().invalidateTickCache();
            }
            // Rain and thunder levels are zeroed on the vanilla overworld and on every managed
            // overworld.
            if (level.dimension() == Level.OVERWORLD || usesLocalWeather(level)) {
                level.setRainLevel(0.0F);
                level.setThunderLevel(0.0F);
            }
        }

        // Push the reset clock state and offsets to clients right away.
        server.forceGameTimeSynchronization();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncTimeOffsets(player);
        }
    }

    /**
     * Actively reset the client's rain and thunder state and resend the
     * time offsets.
     */
    public static void syncClearWeatherForGameStart(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Each online player gets stop-rain plus zero rain and thunder levels, then the current
        // offsets. The clock sync is forced once after the loop.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.STOP_RAINING,
                    0.0F
            ));
            player.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.RAIN_LEVEL_CHANGE,
                    0.0F
            ));
            player.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE,
                    0.0F
            ));
            syncTimeOffsets(player);
        }
        server.forceGameTimeSynchronization();
    }

    /**
     * Unmanaged levels and managed non-overworld levels read the server's shared weather. Managed
     * overworlds get their own copy, made from the shared weather the first time it is requested.
     * A null level gives null.
     */
    public static WeatherData weatherDataFor(ServerLevel level) {
        if (!usesLocalWeather(level)) {
            return level == null ? null : level.getServer().getWeatherData();
        }

        WeatherData shared = level.getServer().getWeatherData();
        LocalWeather state = LEVEL_WEATHER.computeIfAbsent(
                level.dimension(), ignored -> new LocalWeather(copyWeather(shared)));
        return state.data;
    }

    /**
     * Runs before a weather tick. A managed overworld mirrors the shared weather each tick unless
     * sleep cleared it. If sleep cleared it, it stays clear until the shared raining or thundering
     * flag differs from its value at clearing time. Example: cleared while raining, it stays clear
     * until the shared rain stops, then copies the shared state again.
     */
    public static void prepareWeatherTick(ServerLevel level) {
        if (!usesLocalWeather(level)) {
            return;
        }

        WeatherData shared = level.getServer().getWeatherData();
        LocalWeather state = LEVEL_WEATHER.computeIfAbsent(
                level.dimension(), ignored -> new LocalWeather(copyWeather(shared)));
        if (state.sleepCleared) {
            boolean sharedTransitioned =
                    shared.isRaining() != state.detachedWhileRaining
                            || shared.isThundering() != state.detachedWhileThundering;
            if (!sharedTransitioned) {
                forceClear(state.data);
                return;
            }

            // The shared weather changed since sleep cleared this dimension;
            // rejoin the shared cycle instead of staying clear.
            state.sleepCleared = false;
        }

        // Mirror the shared weather.
        copyWeather(shared, state.data);
    }

    /**
     * Sleeping in clear shared weather records nothing, since there is no rain or thunder to break
     * away from. Otherwise it stores the shared flags as they are now, and prepareWeatherTick
     * compares against them.
     */
    public static void markWeatherClearedBySleep(ServerLevel level) {
        if (!usesLocalWeather(level)) {
            return;
        }

        WeatherData shared = level.getServer().getWeatherData();
        if (!shared.isRaining() && !shared.isThundering()) {
            return;
        }

        LocalWeather state = LEVEL_WEATHER.computeIfAbsent(
                level.dimension(), ignored -> new LocalWeather(copyWeather(shared)));
        state.sleepCleared = true;
        state.detachedWhileRaining = shared.isRaining();
        state.detachedWhileThundering = shared.isThundering();
    }

    /**
     * Only managed overworlds have local weather.
     */
    private static boolean usesLocalWeather(ServerLevel level) {
        return level != null
                && isManagedGameplayDimension(level.dimension())
                && kindOf(level.dimension()) == Kind.OVERWORLD;
    }

    /**
     * Makes a new WeatherData from the source's timers and flags, so later changes to one do not
     * show in the other.
     */
    private static WeatherData copyWeather(WeatherData source) {
        return new WeatherData(
                source.getClearWeatherTime(),
                source.getRainTime(),
                source.getThunderTime(),
                source.isRaining(),
                source.isThundering());
    }

    /**
     * Copies into the existing object, so references already returned by weatherDataFor see the
     * update.
     */
    private static void copyWeather(WeatherData source, WeatherData target) {
        target.setClearWeatherTime(source.getClearWeatherTime());
        target.setRainTime(source.getRainTime());
        target.setThunderTime(source.getThunderTime());
        target.setRaining(source.isRaining());
        target.setThundering(source.isThundering());
    }

    /**
     * Turns off rain and thunder and resets all three timers; prepareWeatherTick repeats this
     * every tick while the sleep clear holds.
     */
    private static void forceClear(WeatherData weather) {
        weather.setClearWeatherTime(2);
        weather.setRainTime(1);
        weather.setThunderTime(1);
        weather.setRaining(false);
        weather.setThundering(false);
    }

    /**
     * sleepCleared marks a dimension held clear by sleep, and the two detached flags record the
     * shared weather at that moment.
     */
    private static final class LocalWeather {
        private final WeatherData data;
        private boolean sleepCleared;
        private boolean detachedWhileRaining;
        private boolean detachedWhileThundering;

        private LocalWeather(WeatherData data) {
            this.data = data;
        }
    }

    public static Long registeredTimeOffset(ResourceKey<Level> key) {
        return key == null ? null : LEVEL_TIME_OFFSETS.get(key);
    }

    /** Apply an offset received from the server. */
    public static void setSyncedTimeOffset(Identifier dimensionId, long offset) {
        if (dimensionId == null) {
            return;
        }
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimensionId);
        if (isManagedGameplayDimension(key)) {
            LEVEL_TIME_OFFSETS.put(key, offset);
        }
    }

    /**
     * Null when the level has no local clock. Otherwise adds the offset to the default clock's
     * total ticks, or to 0 when the dimension type has no default clock: base 30000 with offset
     * 5000 gives 35000.
     */
    public static Long adjustedClockTime(Level level) {
        if (level == null) {
            return null;
        }

        Long offset = registeredTimeOffset(level.dimension());
        if (offset == null) {
            return null;
        }

        long base = level.dimensionType().defaultClock()
                .map(clock -> level.clockManager().getInstance(clock).totalTicks())
                .orElse(0L);
        return base + offset;
    }

    /**
     * Wraps the clock manager of managed dimensions so their default clock reports total ticks
     * plus the current offset. Other clocks, and levels that are not managed, pass through
     * unchanged.
     */
    public static ClockManager clockManagerFor(Level level, ClockManager original) {
        if (level == null || original == null || !isManagedGameplayDimension(level.dimension())) {
            return original;
        }

        return clock -> {
            ClockInstance instance = original.getInstance(clock);
            return new ClockInstance() {
                @Override
                public long totalTicks() {
                    // The offset is looked up on every call, so later offset changes show up
                    // without rewrapping.
                    Long offset = registeredTimeOffset(level.dimension());
                    boolean isDefault = level.dimensionType().defaultClock()
                            .map(c -> c.equals(clock))
                            .orElse(false);
                    return instance.totalTicks() + (offset != null && isDefault ? offset : 0L);
                }

                @Override
                public float partialTick() {
                    return instance.partialTick();
                }

                @Override
                public float rate() {
                    return instance.rate();
                }

                @Override
                public boolean isPaused() {
                    return instance.isPaused();
                }
            };
        };
    }

    /**
     * True only for levels whose key is in the offset map.
     */
    public static boolean hasLocalClock(ServerLevel level) {
        return level != null && registeredTimeOffset(level.dimension()) != null;
    }

    /**
     * Clock time of the level including its local offset, or the default
     * clock time when no offset is registered.
     */
    public static long localClockTime(ServerLevel level) {
        Long adjusted = adjustedClockTime(level);
        return adjusted == null ? level.getDefaultClockTime() : adjusted;
    }

    /**
     * Stores the target minus the current base as the new offset, so offsets can be negative: a
     * target of 6000 at base 30000 gives -24000. The change spreads to the owner's paired
     * dimensions and reaches all players. Returns false when the level has no local clock.
     */
    public static boolean setLocalClockTime(ServerLevel level, long totalTicks) {
        if (!hasLocalClock(level)) {
            return false;
        }

        long baseTime = level.dimensionType().defaultClock()
                .map(clock -> level.clockManager().getInstance(clock).totalTicks())
                .orElse(0L);
        updateOwnerTimeOffset(level, level.dimension(), totalTicks - baseTime);
        return true;
    }

    /**
     * Clamps the result at zero, so a local time of 100 plus -500 sets 0. Returns the new local
     * time, or null when the level has no local clock.
     */
    public static Long addLocalClockTime(ServerLevel level, long ticks) {
        if (!hasLocalClock(level)) {
            return null;
        }

        long target = Math.max(0L, localClockTime(level) + ticks);
        setLocalClockTime(level, target);
        return target;
    }

    /**
     * Sends one packet per registered offset, naming the dimension by its identifier string.
     */
    public static void syncTimeOffsets(ServerPlayer player) {
        if (player == null) {
            return;
        }
        for (Map.Entry<ResourceKey<Level>, Long> entry : LEVEL_TIME_OFFSETS.entrySet()) {
            NetworkHandler.sendToPlayer(
                    player,
                    new PacketSeparateWorldTime(entry.getKey().identifier().toString(), entry.getValue()));
        }
    }

    /**
     * When sleeping finishes in a dimension with a local clock, advance its
     * local offset to the next morning instead of the shared clock.
     */
    public static void onSleepFinished(SleepFinishedTimeEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ResourceKey<Level> key = level.dimension();
        Long oldOffset = registeredTimeOffset(key);
        if (oldOffset == null) {
            return;
        }

        long baseTime = level.dimensionType().defaultClock()
                .map(clock -> level.clockManager().getInstance(clock).totalTicks())
                .orElse(0L);
        // Negative local times count as 0, so the next morning is then 24000.
        long localTime = Math.max(0L, baseTime + oldOffset);
        // Example: base 30000 with offset 5000 is local time 35000. The next multiple of 24000 is
        // 48000, so the offset becomes 18000 and local time lands on 48000.
        long nextMorning = (Math.floorDiv(localTime, 24000L) + 1L) * 24000L;
        long newOffset = oldOffset + (nextMorning - localTime);

        // Leave the shared clock where it is; only the owner offset advances.
        event.setTimeAddition(baseTime);
        updateOwnerTimeOffset(level, key, newOffset);
    }

    /**
     * Sets one offset on the source and on every paired dimension of the same owner that already
     * has a local clock, so an owner's overworld, nether and end share one time. The set keeps the
     * source first and drops the duplicate produced by pairing the source with its own kind. Then
     * caches are invalidated and every online player gets the new offset for each key.
     */
    private static void updateOwnerTimeOffset(
            ServerLevel sourceLevel,
            ResourceKey<Level> source,
            long offset) {
        Set<ResourceKey<Level>> keys = new LinkedHashSet<>();
        keys.add(source);
        for (Kind kind : Kind.values()) {
            ResourceKey<Level> paired = pairedKey(source, kind);
            if (paired != null && LEVEL_TIME_OFFSETS.containsKey(paired)) {
                keys.add(paired);
            }
        }

        for (ResourceKey<Level> key : keys) {
            LEVEL_TIME_OFFSETS.put(key, offset);
        }
        MinecraftServer server = sourceLevel.getServer();
        if (server == null) {
            return;
        }
        for (ResourceKey<Level> key : keys) {
            ServerLevel affected = server.getLevel(key);
            if (affected != null) {
                affected.environmentAttributes().invalidateTickCache();
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (ResourceKey<Level> key : keys) {
                NetworkHandler.sendToPlayer(
                        player,
                        new PacketSeparateWorldTime(key.identifier().toString(), offset));
            }
        }
    }

    /**
     * From the owner's nether this leads to the owner's overworld, and from any other source,
     * vanilla dimensions included, to the owner's nether. Returns null when the manager is off or
     * the player has no owner.
     */
    public static ResourceKey<Level> netherPortalTarget(MinecraftServer server, BingoGameData data, ServerPlayer player, ResourceKey<Level> source) {
        if (!enabled(data) || player == null) {
            return null;
        }

        UUID owner = ownerForPlayer(server, data, player);
        if (owner == null) {
            return null;
        }

        Kind sourceKind = kindOf(source);
        return key(data, owner, sourceKind == Kind.NETHER ? Kind.OVERWORLD : Kind.NETHER);
    }

    /**
     * Same pattern for the end: the owner's end leads to the owner's overworld, and any other
     * source leads to the owner's end.
     */
    public static ResourceKey<Level> endPortalTarget(MinecraftServer server, BingoGameData data, ServerPlayer player, ResourceKey<Level> source) {
        if (!enabled(data) || player == null) {
            return null;
        }

        UUID owner = ownerForPlayer(server, data, player);
        if (owner == null) {
            return null;
        }

        Kind sourceKind = kindOf(source);
        return key(data, owner, sourceKind == Kind.END ? Kind.OVERWORLD : Kind.END);
    }
}
