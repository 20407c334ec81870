// Stand-in for the host class net.minecraft.server.MinecraftServer, not the real one: a world folder with
// its levels (the vanilla three and those the mods' data packs declare) and players, a task queue run on each tick, the tick events, and saving of saved data.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer extends BlockableEventLoop {
    private final Path worldDir;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir.toAbsolutePath();
        this.seed = seed;
        addLevel(new ServerLevel(this, Level.OVERWORLD, this.worldDir.resolve("data"), seed));
        addLevel(new ServerLevel(this, Level.NETHER, this.worldDir.resolve("DIM-1").resolve("data"), seed));
        addLevel(new ServerLevel(this, Level.END, this.worldDir.resolve("DIM1").resolve("data"), seed));
        // Dimensions the mods' data packs declare: data/<namespace>/dimension/<path>.json.
        for (String resource : ModLoader.modResources("data/", ".json")) {
            String[] parts = resource.split("/", 4);
            if (parts.length < 4 || !parts[2].equals("dimension")) continue;
            Identifier id = Identifier.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5));
            addLevel(new ServerLevel(this, ResourceKey.create(Registries.DIMENSION, id),
                    this.worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("data"), seed));
        }
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public void removeLevel(ResourceKey<Level> key) {
        levels.remove(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    /** Whether the player is the one whose game runs this server (singleplayer); a plain server has none. */
    public boolean isSingleplayerOwner(net.minecraft.server.players.NameAndId nameAndId) {
        return false;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long getSeed() {
        return seed;
    }

    public WorldGenSettings getWorldGenSettings() {
        return new WorldGenSettings(new WorldOptions(seed));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
    }

    /** Logs a player in: it appears at the overworld origin in survival and the login event is posted. */
    public ServerPlayer login(GameProfile profile) {
        ServerPlayer player = new ServerPlayer(this, overworld(), profile);
        player.setPos(0.5, 64.0, 0.5);
        playerList.placeNewPlayer(player);
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void logout(ServerPlayer player) {
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.remove(player);
    }

    public void tickServer() {
        runAllTasks();
        TickEvent.ServerTickEvent.Pre.BUS.post(new TickEvent.ServerTickEvent.Pre(this));
        tickCount++;
        for (long[] ticks : clockTicks.values()) ticks[0]++;
        for (ServerLevel level : getAllLevels()) level.tick();
        for (ServerPlayer player : playerList.getPlayers()) {
            TickEvent.PlayerTickEvent.Pre.BUS.post(new TickEvent.PlayerTickEvent.Pre(player));
            player.tick();
            TickEvent.PlayerTickEvent.Post.BUS.post(new TickEvent.PlayerTickEvent.Post(player));
        }
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(this));
        runAllTasks();
    }

    public void saveEverything() {
        for (ServerLevel level : getAllLevels()) level.getDataStorage().saveAndJoin();
    }

    public void stopServer() {
        saveEverything();
        for (ServerPlayer player : playerList.getPlayers()) logout(player);
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Hands a chat line to the player's client when that client is this process's. */
    public void deliverChat(ServerPlayer player, Component message, boolean overlay) {
    }

    /** Hands the player's new game mode to the player's client when that client is this process's. */
    public void deliverGameMode(ServerPlayer player, net.minecraft.world.level.GameType gameType) {
    }

    // ---- Weather and clocks ----

    private final net.minecraft.world.level.saveddata.WeatherData weatherData = new net.minecraft.world.level.saveddata.WeatherData();
    private final Map<net.minecraft.world.clock.WorldClock, long[]> clockTicks = new java.util.concurrent.ConcurrentHashMap<>();
    private int timeSynchronizations;

    /** The server-wide weather. */
    public net.minecraft.world.level.saveddata.WeatherData getWeatherData() {
        return weatherData;
    }

    /** The server's clocks: each runs one tick per server tick from when it is first looked up. */
    public net.minecraft.world.clock.ClockManager clockManager() {
        return holder -> runningClock(clockTicks.computeIfAbsent(holder.value(), clock -> new long[1]));
    }

    /** A clock at the ticks held in the array, running at the normal rate. */
    public static net.minecraft.world.clock.ClockInstance runningClock(long[] ticks) {
        return new net.minecraft.world.clock.ClockInstance() {
            @Override
            public long totalTicks() {
                return ticks[0];
            }

            @Override
            public float partialTick() {
                return 0.0F;
            }

            @Override
            public float rate() {
                return 1.0F;
            }

            @Override
            public boolean isPaused() {
                return false;
            }
        };
    }

    /** Moves the clock to the given total ticks (as /time does on the shared clock). */
    public void setClockTicks(net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock> clock, long ticks) {
        clockTicks.computeIfAbsent(clock.value(), c -> new long[1])[0] = ticks;
    }

    /** Sends every player the current time now, rather than at the next periodic sync. */
    public void forceGameTimeSynchronization() {
        timeSynchronizations++;
    }

    /** How often the time was forced to the players. */
    public int timeSynchronizations() {
        return timeSynchronizations;
    }
}
