// Stand-in for the host class net.minecraft.server.level.ServerLevel, not the real one: a server
// dimension with its saved-data storage; its players are the server players standing in it.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level {
    /** Where arrivals in the End stand. */
    public static final net.minecraft.core.BlockPos END_SPAWN_POINT = new net.minecraft.core.BlockPos(100, 50, 0);

    private final MinecraftServer server;
    private final SavedDataStorage dataStorage;
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder, long seed) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new SavedDataStorage(dataFolder);
        this.seed = seed;
    }

    /** A level of the given type (a runtime dimension takes the type of its vanilla kind). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder, long seed,
            net.minecraft.world.level.dimension.DimensionType dimensionType) {
        this(server, dimension, dataFolder, seed);
        setDimensionType(dimensionType);
        generated = true;
    }

    /** The height of the plain flat ground a generated level stands on (a stand-in for world generation). */
    private static final int GROUND_Y = 63;
    private boolean generated;

    /** A generated level answers grass at GROUND_Y wherever no block was set there. */
    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return generated && pos.getY() == GROUND_Y && !blocks.containsKey(pos)
                ? net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState() : super.getBlockState(pos);
    }

    /** Air set on the ground stays: the ground block is gone. */
    @Override
    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        if (!generated || pos.getY() != GROUND_Y || state != null && !state.isAir()) return super.setBlock(pos, state, flags);
        return !net.minecraft.world.level.block.Blocks.AIR.defaultBlockState().equals(blocks.put(pos.immutable(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    public long getSeed() {
        return seed;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) if (player.level() == this) players.add(player);
        return players;
    }

    public void tick() {
        for (Entity entity : getEntities()) if (!(entity instanceof ServerPlayer)) entity.tick();
    }

    // ---- Clocks, weather, particles, spawn ----

    private float rainLevel;
    private float thunderLevel;
    private int particlesSent;
    private net.minecraft.world.level.storage.LevelData.RespawnData respawnData =
            new net.minecraft.world.level.storage.LevelData.RespawnData(new net.minecraft.core.BlockPos(0, 64, 0), 0.0F, 0.0F);

    /** The server's clocks, shared by all its levels. */
    @Override
    public net.minecraft.world.clock.ClockManager clockManager() {
        return server.clockManager();
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel));
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel));
    }

    /** Sends count particles around the point to the players in this level; returns how many were sent. */
    public int sendParticles(net.minecraft.core.particles.ParticleOptions type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particlesSent += count;
        return count;
    }

    /** How many particles this level has sent. */
    public int particlesSent() {
        return particlesSent;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.EMPTY;
    }

    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(net.minecraft.world.level.storage.LevelData.RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    // ---- Weather cycle (mixin targets) ----

    /** The weather this level follows: the server's. */
    public net.minecraft.world.level.saveddata.WeatherData getWeatherData() {
        return server.getWeatherData();
    }

    /**
     * One tick of weather: the timers run down and flip rain or thunder at 0 (a new span is drawn from the
     * level's random), clear weather keeps both off, and a start or stop of rain is sent to every player.
     */
    public void advanceWeatherCycle() {
        net.minecraft.world.level.saveddata.WeatherData weather = getWeatherData();
        boolean wasRaining = weather.isRaining();
        if (weather.getClearWeatherTime() > 0) {
            weather.setClearWeatherTime(weather.getClearWeatherTime() - 1);
            weather.setThunderTime(weather.isThundering() ? 0 : 1);
            weather.setRainTime(weather.isRaining() ? 0 : 1);
            weather.setThundering(false);
            weather.setRaining(false);
        } else {
            if (weather.getThunderTime() > 0) {
                weather.setThunderTime(weather.getThunderTime() - 1);
                if (weather.getThunderTime() == 0) weather.setThundering(!weather.isThundering());
            } else {
                weather.setThunderTime(weather.isThundering() ? 3600 + getRandom().nextInt(12000) : 12000 + getRandom().nextInt(168000));
            }
            if (weather.getRainTime() > 0) {
                weather.setRainTime(weather.getRainTime() - 1);
                if (weather.getRainTime() == 0) weather.setRaining(!weather.isRaining());
            } else {
                weather.setRainTime(weather.isRaining() ? 12000 + getRandom().nextInt(12000) : 12000 + getRandom().nextInt(168000));
            }
        }
        setRainLevel(weather.isRaining() ? 1.0F : 0.0F);
        setThunderLevel(weather.isRaining() && weather.isThundering() ? 1.0F : 0.0F);
        if (wasRaining != weather.isRaining()) {
            server.getPlayerList().broadcastAll(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(weather.isRaining()
                    ? net.minecraft.network.protocol.game.ClientboundGameEventPacket.START_RAINING
                    : net.minecraft.network.protocol.game.ClientboundGameEventPacket.STOP_RAINING, 0.0F));
        }
    }

    /** After a night slept through: rain and thunder stop and their timers restart. */
    public void resetWeatherCycle() {
        net.minecraft.world.level.saveddata.WeatherData weather = getWeatherData();
        weather.setRainTime(0);
        weather.setRaining(false);
        weather.setThunderTime(0);
        weather.setThundering(false);
    }
}
