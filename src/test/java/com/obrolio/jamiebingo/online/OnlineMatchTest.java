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
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.CardSeedCodec;
import com.obrolio.jamiebingo.bingo.OnlineMatchStartManager;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.OnlineMatchClient;
import com.obrolio.jamiebingo.client.OnlineQueueMode;
import com.obrolio.jamiebingo.client.screen.OnlineMatchLobbyScreen;
import com.obrolio.jamiebingo.client.screen.OnlineMatchRevealScreen;
import com.obrolio.jamiebingo.client.screen.OnlinePlayScreen;
import com.obrolio.jamiebingo.client.screen.OnlinePreferencesNavigator;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketStartOnlineMatch;
import com.sun.net.httpserver.HttpServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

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
    private final MatchServer matchServer = new MatchServer();
    private TestGame game;

    @BeforeEach
    void start() throws Exception {
        game = new TestGame();
        TestGame.useMatchService("http://127.0.0.1:" + matchServer.start(0));
        // Both players' online presets: a 3x3 card without draft or rerolls, so the game starts at once.
        TestGame.writeOnlinePreset(false, false);
    }

    @AfterEach
    void stop() {
        matchServer.stop();
    }

    @Test
    void twoPlayersQueueAndBothLobbiesShowTheMatch() throws Exception {
        joinFromQueueScreen();
        // Leaving the queue rebuilds the screen without the Leave button.
        game.click("Leave Queue");
        game.waitUntil(() -> game.button("1v1 (0)") != null && game.button("Leave Queue") == null);
        game.click("1v1 (0)");
        game.waitUntil(() -> game.button("Leave Queue") != null);

        matchWithBob();
        game.waitUntil(() -> game.button("Press Ready") != null);
        assertNotNull(game.button("Leave Match"));
        OnlineMatchClient.ActiveMatch shown = OnlineMatchClient.cachedSnapshot().activeMatch();
        assertEquals(List.of("Tester", "Bob"), shown.playerNames());
        assertEquals("pending_ready", shown.state());
        // Bob's lobby reads the same match from his side.
        OnlineMatchClient.ActiveMatch bobs = game.as("Bob", OnlineMatchClient::refreshQueueSnapshot).get(5, TimeUnit.SECONDS).activeMatch();
        assertEquals(shown.matchId(), bobs.matchId());
        assertEquals(List.of("Tester", "Bob"), bobs.playerNames());
        // The reveal screen hands over to the lobby.
        game.minecraft.setScreen(new OnlineMatchRevealScreen());
        assertInstanceOf(OnlineMatchLobbyScreen.class, game.minecraft.gui.screen());

        // Opening the queue page again (as after a restart) clears the stale pre-start match for both.
        OnlinePreferencesNavigator.openQueuePage();
        game.waitUntil(() -> game.as("Bob", OnlineMatchClient::refreshQueueSnapshot).join().activeMatch() == null);
        assertInstanceOf(OnlinePlayScreen.class, game.minecraft.gui.screen());
    }

    @Test
    void aMatchFoundWhileTheQueuePageIsOpenIsOfferedAsResume() throws Exception {
        OnlinePreferencesNavigator.openQueuePage();
        game.waitUntil(() -> game.button("1v1 (0)") != null);
        // Tester's queue join did not come from this page's button, so the page opens nothing by itself.
        OnlineMatchClient.joinQueue(OnlineQueueMode.CASUAL_1V1).get(5, TimeUnit.SECONDS);
        game.as("Bob", () -> OnlineMatchClient.joinQueue(OnlineQueueMode.CASUAL_1V1)).get(5, TimeUnit.SECONDS);
        game.waitUntil(() -> game.button("Resume Match") != null);
        game.click("Resume Match");
        assertInstanceOf(OnlineMatchLobbyScreen.class, game.minecraft.gui.screen());
    }

    @Test
    void readyPlayersStartThePublishedMatchOnTheLocalServer() throws Exception {
        joinFromQueueScreen();
        matchWithBob();
        game.waitUntil(() -> game.button("Press Ready") != null);
        game.click("Press Ready");
        game.waitUntil(() -> game.button("Ready") != null && !game.button("Ready").active);
        game.as("Bob", OnlineMatchClient::readyMatch).get(5, TimeUnit.SECONDS);

        // Tester is the host: his lobby publishes the seeds, closes and starts the local game.
        BingoGameData data = BingoGameData.get(game.server);
        game.waitUntil(() -> data.isActive() && !data.pendingOnlineMatchStart);
        assertNull(game.minecraft.gui.screen());
        OnlineMatchClient.ActiveMatch bobs = game.as("Bob", OnlineMatchClient::refreshQueueSnapshot).get(5, TimeUnit.SECONDS).activeMatch();
        OnlineMatchClient.MatchStartPayload payload = bobs.startPayload();
        assertEquals("Tester", payload.publishedByPlayerName());
        assertEquals(bobs.matchId(), data.activeOnlineMatchId);
        assertEquals(payload.cardSeed(), data.activeOnlineCardSeed);
        assertEquals(TestGame.ids(CardSeedCodec.decode(payload.cardSeed()).cards().getFirst()), TestGame.ids(data.getCurrentCard()));
        assertEquals(3, data.size);
        assertTrue(TestGame.chat(game.player).contains("[Bingo] Online world seed: " + payload.worldSeed()));
        assertTrue(data.startCountdownActive);
    }

    @Test
    void startPacketFromTheHostWithADefinitionGeneratesTheSameCardAndRefusesAnotherPlayersAndASecondStart() {
        String definition = "{\"matchSeed\":42,\"win\":\"LINE\",\"cardSize\":4,\"cardDifficulty\":\"HARD\","
                + "\"draftEnabled\":false,\"rerollsEnabled\":true,\"playerCount\":2,\"worldTypeMode\":3}";
        BingoGameData data = BingoGameData.get(game.server);
        ServerPlayer bob = game.join("Bob");
        PacketStartOnlineMatch.handle(new PacketStartOnlineMatch("m-41", definition), new CustomPayloadEvent.Context(bob, game.server::execute));
        game.tick(1);
        assertEquals(List.of("Only the host or an operator can start an online match."), TestGame.chat(bob));
        assertFalse(data.pendingOnlineMatchStart || data.isActive());
        NetworkHandler.sendToServer(new PacketStartOnlineMatch("m-42", definition));
        game.waitUntil(() -> data.isActive() && !data.pendingOnlineMatchStart);

        assertEquals("m-42", data.activeOnlineMatchId);
        assertEquals(WinCondition.LINE, data.winCondition);
        assertEquals("hard", data.difficulty);
        assertEquals(3, data.worldTypeMode);
        // Rerolls on: the local pregame phases wait for the split reroll, so no countdown starts.
        assertFalse(data.startCountdownActive);
        // The same definition yields the same card on every player's server.
        BingoCard again = CardSeedCodec.decode(OnlineMatchStartManager.prepareResolvedMatch(game.server, definition).cardSeed()).cards().getFirst();
        assertEquals(TestGame.ids(again), TestGame.ids(data.getCurrentCard()));
        assertEquals(16, TestGame.ids(again).stream().filter(id -> !id.isEmpty()).count());

        NetworkHandler.sendToServer(new PacketStartOnlineMatch("m-43", definition));
        game.tick(1);
        assertTrue(TestGame.chat(game.player).contains("Unable to start online match right now."));
        assertEquals("m-42", data.activeOnlineMatchId);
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
            TestGame.useMatchService("http://127.0.0.1:" + failing.getAddress().getPort());
            OnlinePreferencesNavigator.openQueuePage();
            OnlinePlayScreen screen = assertInstanceOf(OnlinePlayScreen.class, game.minecraft.gui.screen());
            game.waitUntil(() -> "Queue refresh failed: HTTP 503".equals(status(screen)));
            // Let the poll in flight answer, then join without ticking: the join's answer is what shows.
            Thread.sleep(300);
            game.click("1v1 (0)");
            long end = System.currentTimeMillis() + TestGame.WAIT_MILLIS;
            while (!"Queue update failed: HTTP 503".equals(status(screen))) {
                if (System.currentTimeMillis() > end) fail("status stayed " + status(screen));
                Thread.sleep(20);
            }
            assertNull(game.button("Leave Queue"));
        } finally {
            failing.stop(0);
        }
    }

    // ---- helpers ----

    private void joinFromQueueScreen() {
        OnlinePreferencesNavigator.openQueuePage();
        assertInstanceOf(OnlinePlayScreen.class, game.minecraft.gui.screen());
        game.waitUntil(() -> game.button("1v1 (0)") != null);
        game.click("1v1 (0)");
        game.waitUntil(() -> game.button("Leave Queue") != null && game.button("1v1 (1) [Queued]") != null);
    }

    /** Bob joins the queue; the queue screen finds the match and opens the lobby. */
    private void matchWithBob() throws Exception {
        game.as("Bob", () -> OnlineMatchClient.joinQueue(OnlineQueueMode.CASUAL_1V1)).get(5, TimeUnit.SECONDS);
        game.waitUntil(() -> game.minecraft.gui.screen() instanceof OnlineMatchLobbyScreen);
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
}
