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
    private final MinecraftServer server;
    private final SavedDataStorage dataStorage;
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder, long seed) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new SavedDataStorage(dataFolder);
        this.seed = seed;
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
        gameTime++;
        for (Entity entity : getEntities()) if (!(entity instanceof ServerPlayer)) entity.tick();
    }
}
