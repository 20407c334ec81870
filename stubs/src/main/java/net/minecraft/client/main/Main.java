// Stand-in for the host's start class net.minecraft.client.main.Main, not the real one. It does the
// host's part for the mod: loads the mods through the stand-in loader, starts the integrated server with
// a world folder under the game folder, logs one local player in, ticks client and server at 20 ticks a
// second, saves the world and exits, printing what it did.
//   --gameDir <dir> (default run)   --ticks <n> (default 100)   --username <name> (default Dev)
package net.minecraft.client.main;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of("run");
        int ticks = 100;
        String username = "Dev";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--ticks" -> ticks = Integer.parseInt(args[i + 1]);
                case "--username" -> username = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Minecraft minecraft = start(gameDir, username);
        IntegratedServer server = minecraft.getSingleplayerServer();
        System.out.println("[host] Mods loaded: " + ModLoader.loadMods().keySet());
        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) if (!id.getNamespace().equals("minecraft")) System.out.println("[host] Block registered: " + id);
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) if (!id.getNamespace().equals("minecraft")) System.out.println("[host] Item registered: " + id);
        System.out.println("[host] Event listeners: " + ModLoader.listeners().size());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            System.out.println("[host] " + player.getGameProfile().name() + " joined the integrated server in " + server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT));
        }
        long next = System.nanoTime();
        for (int i = 0; i < ticks; i++) {
            tick(minecraft);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        System.out.println("[host] Ticked " + ticks + " times; server tick count " + server.getTickCount());
        for (var line : minecraft.gui.getChat().messages()) System.out.println("[chat] " + line.getString());
        server.stopServer();
        System.out.println("[host] World saved; stopped.");
    }

    /**
     * Loads the mods (once per process), starts the integrated server on the world folder
     * gameDir/saves/world and logs the local player in.
     */
    public static Minecraft start(Path gameDir, String username) {
        FMLPaths.setGameDir(gameDir);
        Bootstrap.bootStrap();
        Map<String, Object> mods = ModLoader.loadMods();
        if (mods.isEmpty()) throw new IllegalStateException("No @Mod class found on the class path");
        Path worldDir = gameDir.toAbsolutePath().resolve("saves").resolve("world");
        Minecraft minecraft = new Minecraft();
        minecraft.setUser(new net.minecraft.client.User(username));
        IntegratedServer server = new IntegratedServer(minecraft, worldDir, worldSeed(worldDir));
        minecraft.setSingleplayerServer(server);
        server.start();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username);
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        minecraft.player = new LocalPlayer(minecraft.level, profile);
        server.login(profile);
        return minecraft;
    }

    /** One game tick: the server's, then the client's. */
    public static void tick(Minecraft minecraft) {
        minecraft.getSingleplayerServer().tickServer();
        minecraft.tick();
    }

    private static long worldSeed(Path worldDir) {
        Path levelDat = worldDir.resolve("level.dat");
        try {
            if (Files.isRegularFile(levelDat)) return NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap()).getLongOr("Seed", 0L);
            CompoundTag tag = new CompoundTag();
            long seed = new Random().nextLong();
            tag.putLong("Seed", seed);
            NbtIo.writeCompressed(tag, levelDat);
            return seed;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
