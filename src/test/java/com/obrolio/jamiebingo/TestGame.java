package com.obrolio.jamiebingo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.casino.CasinoModeManager;
import com.obrolio.jamiebingo.data.BingoGameData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts the mod the way the host example does (stand-in loader, the real JamieBingo and
 * NetworkHandler, an integrated server on a fresh world, one local player) and plays the user's
 * part. The game folder (and so the config folder) is one per test run, as in a real game; each
 * start gets a new world.
 */
public final class TestGame {
    public static final Path GAME_DIR = createGameDir();

    public final Minecraft minecraft;
    public final IntegratedServer server;
    public final ServerPlayer player;

    public TestGame() {
        deleteWorld();
        minecraft = Main.start(GAME_DIR, "Tester");
        server = minecraft.getSingleplayerServer();
        player = server.getPlayerList().getPlayers().getFirst();
    }

    /** A second player on the same server, whose client is not this process's. */
    public ServerPlayer join(String name) {
        return server.login(new GameProfile(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
    }

    /**
     * Starts a game on a square card of these ids (a custom card, as a quest test plays it) and
     * lets play begin.
     */
    public BingoGameData startGame(WinCondition win, String... ids) {
        BingoGameData data = BingoGameData.get(server);
        data.winCondition = win;
        data.size = (int) Math.ceil(Math.sqrt(ids.length));
        data.customCardEnabled = true;
        data.customCardSlots.clear();
        data.customCardSlots.addAll(List.of(ids));
        if (!data.startGame(server)) throw new IllegalStateException("the game did not start");
        CasinoModeManager.startPregamePhasesOrFinalize(server, data);
        return data;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) Main.tick(minecraft);
    }

    public List<String> chat() {
        return minecraft.gui.getChat().messages().stream().map(Component::getString).toList();
    }

    public static List<String> chat(ServerPlayer player) {
        return player.receivedMessages().stream().map(Component::getString).toList();
    }

    public static <T> List<T> received(ServerPlayer player, Class<T> type) {
        return player.receivedPackets().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static Path createGameDir() {
        try {
            return Files.createTempDirectory("jamiebingo-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void deleteWorld() {
        Path world = GAME_DIR.resolve("saves");
        if (!Files.exists(world)) return;
        try (Stream<Path> files = Files.walk(world)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
