package com.obrolio.jamiebingo.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.CardSeedCodec;
import com.obrolio.jamiebingo.bingo.OnlineMatchStartManager;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.OnlineMatchClient;
import com.obrolio.jamiebingo.client.OnlinePlayConfig;
import com.obrolio.jamiebingo.client.OnlineQueueMode;
import com.obrolio.jamiebingo.client.screen.OnlineMatchLobbyScreen;
import com.obrolio.jamiebingo.client.screen.OnlineMatchRevealScreen;
import com.obrolio.jamiebingo.client.screen.OnlinePlayScreen;
import com.obrolio.jamiebingo.client.screen.OnlinePreferencesNavigator;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketStartOnlineMatch;
import com.sun.net.httpserver.HttpServer;

import net.minecraft.client.User;
import net.minecraft.client.gui.components.Button;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.matchserver.MatchServer;

/**
 * Online matches against the matchmaking stand-in on a free loopback port. The test JVM holds one
 * client (the local player "Tester", with its integrated server). The opponent "Bob" plays from
 * another machine in a real match; here his client's part is played through the same
 * OnlineMatchClient calls, made while the client's user is switched to Bob (each call reads the
 * player name when it builds its request), so the server sees two players.
 */
class OnlineMatchTest {
    private static final long WAIT_MILLIS = 20_000L;

    private final MatchServer matchServer = new MatchServer();
    private TestGame game;

    @BeforeEach
    void start() throws Exception {
        game = new TestGame();
        writeConfig("http://127.0.0.1:" + matchServer.start(0));
        // Both players' online presets: a 3x3 card without draft or rerolls, so the game starts at once.
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("jamiebingo_online_controller_preferences_v2.txt"),
                String.join("\n", "FULL", "false", "3", "ON", "ON", "OFF", "normal", "normal",
                        String.join("\n", Collections.nCopies(15, "OFF"))));
    }

    @AfterEach
    void stop() {
        matchServer.stop();
    }

    @Test
    void twoPlayersQueueAndBothLobbiesShowTheMatch() throws Exception {
        joinFromQueueScreen();
        // Leaving the queue rebuilds the screen without the Leave button.
        click(button("Leave Queue"));
        waitUntil(() -> button("1v1 (0)") != null && button("Leave Queue") == null);
        click(button("1v1 (0)"));
        waitUntil(() -> button("Leave Queue") != null);

        matchWithBob();
        waitUntil(() -> button("Press Ready") != null);
        assertNotNull(button("Leave Match"));
        OnlineMatchClient.ActiveMatch shown = OnlineMatchClient.cachedSnapshot().activeMatch();
        assertEquals(List.of("Tester", "Bob"), shown.playerNames());
        assertEquals("pending_ready", shown.state());
        // Bob's lobby reads the same match from his side.
        OnlineMatchClient.ActiveMatch bobs = asBob(OnlineMatchClient::refreshQueueSnapshot).get(5, TimeUnit.SECONDS).activeMatch();
        assertEquals(shown.matchId(), bobs.matchId());
        assertEquals(List.of("Tester", "Bob"), bobs.playerNames());
        // The reveal screen hands over to the lobby.
        game.minecraft.setScreen(new OnlineMatchRevealScreen());
        assertInstanceOf(OnlineMatchLobbyScreen.class, game.minecraft.gui.screen());

        // Opening the queue page again (as after a restart) clears the stale pre-start match for both.
        OnlinePreferencesNavigator.openQueuePage();
        waitUntil(() -> asBob(OnlineMatchClient::refreshQueueSnapshot).join().activeMatch() == null);
        assertInstanceOf(OnlinePlayScreen.class, game.minecraft.gui.screen());
    }

    @Test
    void readyPlayersStartThePublishedMatchOnTheLocalServer() throws Exception {
        joinFromQueueScreen();
        matchWithBob();
        waitUntil(() -> button("Press Ready") != null);
        click(button("Press Ready"));
        waitUntil(() -> button("Ready") != null && !button("Ready").active);
        asBob(OnlineMatchClient::readyMatch).get(5, TimeUnit.SECONDS);

        // Tester is the host: his lobby publishes the seeds, closes and starts the local game.
        BingoGameData data = BingoGameData.get(game.server);
        waitUntil(() -> data.isActive() && !data.pendingOnlineMatchStart);
        assertNull(game.minecraft.gui.screen());
        OnlineMatchClient.ActiveMatch bobs = asBob(OnlineMatchClient::refreshQueueSnapshot).get(5, TimeUnit.SECONDS).activeMatch();
        OnlineMatchClient.MatchStartPayload payload = bobs.startPayload();
        assertEquals("Tester", payload.publishedByPlayerName());
        assertEquals(bobs.matchId(), data.activeOnlineMatchId);
        assertEquals(payload.cardSeed(), data.activeOnlineCardSeed);
        assertEquals(ids(CardSeedCodec.decode(payload.cardSeed()).cards().getFirst()), ids(data.getCurrentCard()));
        assertEquals(3, data.size);
        assertTrue(TestGame.chat(game.player).contains("[Bingo] Online world seed: " + payload.worldSeed()));
        assertTrue(data.startCountdownActive);
    }

    @Test
    void startPacketWithADefinitionGeneratesTheSameCardAndRefusesASecondStart() {
        String definition = "{\"matchSeed\":42,\"win\":\"LINE\",\"cardSize\":4,\"cardDifficulty\":\"HARD\","
                + "\"draftEnabled\":false,\"rerollsEnabled\":true,\"playerCount\":2,\"worldTypeMode\":3}";
        NetworkHandler.sendToServer(new PacketStartOnlineMatch("m-42", definition));
        BingoGameData data = BingoGameData.get(game.server);
        waitUntil(() -> data.isActive() && !data.pendingOnlineMatchStart);

        assertEquals("m-42", data.activeOnlineMatchId);
        assertEquals(WinCondition.LINE, data.winCondition);
        assertEquals("hard", data.difficulty);
        assertEquals(3, data.worldTypeMode);
        // Rerolls on: the local pregame phases wait for the split reroll, so no countdown starts.
        assertFalse(data.startCountdownActive);
        // The same definition yields the same card on every player's server.
        BingoCard again = CardSeedCodec.decode(OnlineMatchStartManager.prepareResolvedMatch(game.server, definition).cardSeed()).cards().getFirst();
        assertEquals(ids(again), ids(data.getCurrentCard()));
        assertEquals(16, ids(again).stream().filter(id -> !id.isEmpty()).count());

        NetworkHandler.sendToServer(new PacketStartOnlineMatch("m-43", definition));
        game.tick(1);
        assertTrue(TestGame.chat(game.player).contains("Unable to start online match right now."));
        assertEquals("m-42", data.activeOnlineMatchId);
    }

    @Test
    void eliminationReportReachesTheMatchServer() throws Exception {
        OnlineMatchClient.joinQueue(OnlineQueueMode.CASUAL_1V1).get(5, TimeUnit.SECONDS);
        asBob(() -> OnlineMatchClient.joinQueue(OnlineQueueMode.CASUAL_1V1)).get(5, TimeUnit.SECONDS);
        OnlineMatchClient.readyMatch().get(5, TimeUnit.SECONDS);
        asBob(OnlineMatchClient::readyMatch).get(5, TimeUnit.SECONDS);
        OnlineMatchClient.ActiveMatch match = OnlineMatchClient.refreshQueueSnapshot().get(5, TimeUnit.SECONDS).activeMatch();
        NetworkHandler.sendToServer(new PacketStartOnlineMatch(match.matchId(), match.definitionJson()));
        BingoGameData data = BingoGameData.get(game.server);
        waitUntil(data::isActive);

        OnlineMatchServerReporter.reportElimination(game.server, game.player, "Died in hardcore", "Tester was eliminated.");

        OnlineMatchClient.RuntimeSnapshot bobs = asBob(() -> OnlineMatchClient.syncMatchState(match.matchId(), 0, 0, 0,
                List.of(), List.of(), null, null, false, 0, 0, 0, 0L)).get(5, TimeUnit.SECONDS);
        assertTrue(bobs.chatMessages().stream().anyMatch(m -> m.playerName().equals("System") && m.message().equals("Tester was eliminated.")));
        assertEquals("winner", bobs.resultState());
        assertEquals(List.of("Bob"), bobs.winnerPlayerNames());
    }

    @Test
    void serverErrorsShowTheClientsFailureText() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            writeConfig("http://127.0.0.1:" + failing.getAddress().getPort());
            OnlinePreferencesNavigator.openQueuePage();
            OnlinePlayScreen screen = assertInstanceOf(OnlinePlayScreen.class, game.minecraft.gui.screen());
            waitUntil(() -> "Queue refresh failed: HTTP 503".equals(status(screen)));
            // Let the poll in flight answer, then join without ticking: the join's answer is what shows.
            Thread.sleep(300);
            click(button("1v1 (0)"));
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            while (!"Queue update failed: HTTP 503".equals(status(screen))) {
                if (System.currentTimeMillis() > end) fail("status stayed " + status(screen));
                Thread.sleep(20);
            }
            assertNull(button("Leave Queue"));
        } finally {
            failing.stop(0);
        }
    }

    // ---- helpers ----

    private void joinFromQueueScreen() {
        OnlinePreferencesNavigator.openQueuePage();
        assertInstanceOf(OnlinePlayScreen.class, game.minecraft.gui.screen());
        waitUntil(() -> button("1v1 (0)") != null);
        click(button("1v1 (0)"));
        waitUntil(() -> button("Leave Queue") != null && button("1v1 (1) [Queued]") != null);
    }

    /** Bob joins the queue; the queue screen finds the match and opens the lobby. */
    private void matchWithBob() throws Exception {
        asBob(() -> OnlineMatchClient.joinQueue(OnlineQueueMode.CASUAL_1V1)).get(5, TimeUnit.SECONDS);
        waitUntil(() -> game.minecraft.gui.screen() instanceof OnlineMatchLobbyScreen);
    }

    private <T> CompletableFuture<T> asBob(Supplier<CompletableFuture<T>> call) {
        User tester = game.minecraft.getUser();
        game.minecraft.setUser(new User("Bob"));
        try {
            return call.get();
        } finally {
            game.minecraft.setUser(tester);
        }
    }

    /** Ticks the game (20 a second, as the host does) until the condition holds, at most WAIT_MILLIS. */
    private void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            game.tick(1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Button button(String label) {
        if (game.minecraft.gui.screen() == null) return null;
        return game.minecraft.gui.screen().children().stream()
                .filter(child -> child instanceof Button b && b.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElse(null);
    }

    private void click(Button button) {
        assertNotNull(button);
        game.minecraft.click(button.getX() + 2, button.getY() + 2, 0);
    }

    /** The status line the queue screen draws under its title. */
    private static String status(OnlinePlayScreen screen) {
        try {
            Field field = OnlinePlayScreen.class.getDeclaredField("queueStatus");
            field.setAccessible(true);
            return (String) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeConfig(String baseUrl) throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve(OnlinePlayConfig.FILE_NAME);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"baseUrl\": \"" + baseUrl + "\", \"timeoutSeconds\": 5}");
    }

    private static List<String> ids(BingoCard card) {
        List<String> ids = new java.util.ArrayList<>();
        for (int y = 0; y < card.getSize(); y++) {
            for (int x = 0; x < card.getSize(); x++) {
                ids.add(card.getSlot(x, y) == null ? "" : card.getSlot(x, y).getId());
            }
        }
        return ids;
    }
}
