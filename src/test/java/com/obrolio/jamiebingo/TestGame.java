package com.obrolio.jamiebingo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.casino.CasinoModeManager;
import com.obrolio.jamiebingo.client.OnlinePlayConfig;
import com.obrolio.jamiebingo.data.BingoGameData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Main;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Starts the mod the way the host example does (stand-in loader, the real JamieBingo and
 * NetworkHandler, an integrated server on a fresh world, one local player) and plays the user's
 * part. The game folder (and so the config folder) is one per test run, as in a real game; each
 * start gets a new world.
 */
public final class TestGame {
    public static final Path GAME_DIR = createGameDir();
    /** How long waitUntil waits for work on other threads (the matchmaking service) to show. */
    public static final long WAIT_MILLIS = 20_000L;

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
        return play();
    }

    /** Starts a game on the settings made so far and lets play begin (or its start countdown). */
    public BingoGameData play() {
        BingoGameData data = BingoGameData.get(server);
        if (!data.startGame(server)) throw new IllegalStateException("the game did not start");
        CasinoModeManager.startPregamePhasesOrFinalize(server, data);
        return data;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) Main.tick(minecraft);
    }

    /** Ticks the game (20 a second, as the host does) until the condition holds, at most WAIT_MILLIS. */
    public void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            tick(1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Makes the call as the named player's client would: with this client's user switched to them. */
    public <T> T as(String user, Supplier<T> call) {
        User own = minecraft.getUser();
        minecraft.setUser(new User(user));
        try {
            return call.get();
        } finally {
            minecraft.setUser(own);
        }
    }

    /** The first button on the open screen with this label, or null. */
    public Button button(String label) {
        return button(label::equals);
    }

    public Button button(Predicate<String> label) {
        if (minecraft.gui.screen() == null) return null;
        return minecraft.gui.screen().children().stream()
                .filter(child -> child instanceof Button b && label.test(b.getMessage().getString()))
                .map(Button.class::cast).findFirst().orElse(null);
    }

    /** The label of the first button on the open screen that starts with the prefix. */
    public String label(String prefix) {
        Button button = button(text -> text.startsWith(prefix));
        if (button == null) throw new AssertionError("no button starts with " + prefix);
        return button.getMessage().getString();
    }

    /** Clicks the first button on the open screen with this label; it must be there. */
    public void click(String label) {
        click(label::equals);
    }

    public void click(Predicate<String> label) {
        Button button = button(label);
        if (button == null) throw new AssertionError("no such button");
        minecraft.click(button.getX() + 2, button.getY() + 2, 0);
    }

    /** The first text box on the open screen. */
    public EditBox editBox() {
        return minecraft.gui.screen().children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .findFirst().orElseThrow();
    }

    /** Points online play at the matchmaking service at this address. */
    public static void useMatchService(String baseUrl) throws IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve(OnlinePlayConfig.FILE_NAME);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"baseUrl\": \"" + baseUrl + "\", \"timeoutSeconds\": 5}");
    }

    /** The players' online preset: a 3x3 FULL card with only draft and rerolls as given. */
    public static void writeOnlinePreset(boolean draft, boolean rerolls) throws IOException {
        List<String> lines = new ArrayList<>(List.of("FULL", "false", "3", "ON", "ON", "OFF", "normal", "normal"));
        lines.addAll(Collections.nCopies(15, "OFF"));
        lines.set(20, draft ? "ON" : "OFF");
        lines.set(21, rerolls ? "ON" : "OFF");
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("jamiebingo_online_controller_preferences_v2.txt"), String.join("\n", lines));
    }

    /** The ids of a card's slots, row by row; "" for an empty cell. */
    public static List<String> ids(BingoCard card) {
        List<String> ids = new ArrayList<>();
        for (int y = 0; y < card.getSize(); y++) {
            for (int x = 0; x < card.getSize(); x++) ids.add(card.getSlot(x, y) == null ? "" : card.getSlot(x, y).getId());
        }
        return ids;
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
