// Stand-in for the host class net.minecraft.server.MinecraftServer, not the real one: a world folder with
// its levels and players, a task queue run on each tick, the tick events, and saving of saved data.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir.toAbsolutePath();
        this.seed = seed;
        addLevel(new ServerLevel(this, Level.OVERWORLD, this.worldDir.resolve("data"), seed));
        addLevel(new ServerLevel(this, Level.NETHER, this.worldDir.resolve("DIM-1").resolve("data"), seed));
        addLevel(new ServerLevel(this, Level.END, this.worldDir.resolve("DIM1").resolve("data"), seed));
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

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long getSeed() {
        return seed;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public Path getServerDirectory() {
        return worldDir.getParent();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSameThread() {
        return true;
    }

    public void start() {
        running = true;
        ServerLifecycleHooks.setCurrentServer(this);
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    private void runTasks() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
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
        runTasks();
        TickEvent.ServerTickEvent.Pre.BUS.post(new TickEvent.ServerTickEvent.Pre(this));
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick();
        for (ServerPlayer player : playerList.getPlayers()) {
            TickEvent.PlayerTickEvent.Pre.BUS.post(new TickEvent.PlayerTickEvent.Pre(player));
            player.tick();
            TickEvent.PlayerTickEvent.Post.BUS.post(new TickEvent.PlayerTickEvent.Post(player));
        }
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(this));
        runTasks();
    }

    public void saveEverything() {
        for (ServerLevel level : getAllLevels()) level.getDataStorage().saveAndJoin();
    }

    public void stopServer() {
        saveEverything();
        for (ServerPlayer player : playerList.getPlayers()) logout(player);
        running = false;
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Hands a chat line to the player's client when that client is this process's. */
    public void deliverChat(ServerPlayer player, Component message, boolean overlay) {
    }
}
