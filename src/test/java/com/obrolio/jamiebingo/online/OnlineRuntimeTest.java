/*
 * Runs Tester's client and integrated server through a started online match and checks what
 * reaches the local game and what Bob's client is told: runtime syncs, chat, forfeits,
 * eliminations, draft and reroll turns, the generation lock, saved preferences and a fresh-world
 * launch. Each test gets a new TestGame and a MatchServer on its own port, and most tests call
 * queueAndReady and startMatch so that a match is already active locally before they act. Bob acts
 * through game.as calls, and bobSync's returned RuntimeSnapshot is how the tests read what the
 * match service holds. game.waitUntil polls for outcomes, while game.tick and sleepTicks give
 * ticking and wall-clock polling time to run.
 */
package com.obrolio.jamiebingo.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.bingo.OnlineMatchStartManager;
import com.obrolio.jamiebingo.client.ClientTeamScoreData;
import com.obrolio.jamiebingo.client.OnlineControllerSettingsStore;
import com.obrolio.jamiebingo.client.OnlineFreshWorldLaunchManager;
import com.obrolio.jamiebingo.client.OnlineGenerationLockManager;
import com.obrolio.jamiebingo.client.OnlineMatchClient;
import com.obrolio.jamiebingo.client.OnlineMatchRuntimeSync;
import com.obrolio.jamiebingo.client.OnlineQueueMode;
import com.obrolio.jamiebingo.client.OnlineWorldSettingsStore;
import com.obrolio.jamiebingo.client.casino.ClientCasinoState;
import com.obrolio.jamiebingo.client.screen.CasinoBingoScreen;
import com.obrolio.jamiebingo.client.screen.OnlineControllerSettingsScreen;
import com.obrolio.jamiebingo.client.screen.OnlinePlayScreen;
import com.obrolio.jamiebingo.client.screen.OnlinePreferencesNavigator;
import com.obrolio.jamiebingo.client.screen.OnlineWorldGenerationScreen;
import com.obrolio.jamiebingo.client.screen.OnlineWorldSettingsScreen;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamChestData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketStartOnlineMatch;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.matchserver.MatchServer;

/**
 * A running online match (O4-O8) against the matchmaking stand-in. As in OnlineMatchTest, the test
 * JVM holds Tester's client and integrated server; the opponent Bob's client is played through the
 * OnlineMatchClient calls his client makes, with the user switched to Bob while each is built.
 */
class OnlineRuntimeTest {

    /**
     * JUnit builds a new test instance for each test method by default, so each test gets a fresh
     * server with no queue or match left over from another test.
     */
    private final MatchServer matchServer = new MatchServer();
    private TestGame game;
    /**
     * This is the local server's game data, read once the game exists. The tests poll its
     * isActive, pendingOnlineMatchStart and activeOnlineMatchId fields to follow the match's local
     * state.
     */
    private BingoGameData data;

    @BeforeEach
    void start() throws Exception {
        game = new TestGame();
        data = BingoGameData.get(game.server);
        // Port 0 lets start choose a free port. The number it returns is what points the client's
        // match service at this server.
        TestGame.useMatchService("http://127.0.0.1:" + matchServer.start(0));
        // Removing the saved world-preferences file makes each test begin from the defaults, so
        // the preferences test reads back only what its own clicks saved.
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("jamiebingo_online_world_preferences_v2.txt"));
    }

    @AfterEach
    void stop() {
        // The server stops before the casino state is cleared.
        matchServer.stop();
        // The casino board belongs to this test's match only.
        ClientCasinoState.end();
    }

    @Test
    void syncedClientsSeeEachOthersScoreSlotsAndChatOnce() throws Exception {
        // With no draft and no rerolls the start countdown runs, which the skip votes below cut
        // short.
        String matchId = startMatch(false, false);
        game.as("Bob", () -> OnlineMatchClient.voteSkipDelay(matchId)).get(5, TimeUnit.SECONDS);
        OnlineMatchClient.voteSkipDelay(matchId).get(5, TimeUnit.SECONDS);
        // Both skip votes end the start countdown on Tester's server.
        game.waitUntil(() -> data.gameStartTick != -1 && !data.startCountdownActive);
        // Tester publishes the shared spawn from his play world, and the lock screen closes.
        game.waitUntil(() -> "Tester".equals(bobSync(matchId, 0, List.of()).sharedSpawnPublishedByPlayerName())
                && !(game.minecraft.gui.screen() instanceof OnlineWorldGenerationScreen));

        // Tester's cell is the top-left one. markCompleted is expected to return true for this
        // first completion.
        BingoSlot mine = data.getCurrentCard().getSlot(0, 0);
        assertTrue(data.markCompleted(game.player.getUUID(), mine.getId()));
        // The true result means the line went out as match chat. It is the "gg" that Bob later
        // finds in his snapshot.
        assertTrue(OnlineMatchRuntimeSync.sendChat("gg"));
        // Bob takes the centre cell (1,1), apart from Tester's (0,0), so each player's score can
        // be told apart.
        String bobsSlot = data.getCurrentCard().getSlot(1, 1).getId();
        // Bob reports his completion as a chat line: the "@event:slot:" prefix plus the slot id.
        // The later count expects exactly one "Bob completed " line on Tester's screen for it.
        game.as("Bob", () -> OnlineMatchClient.sendMatchChat(matchId, "GLOBAL", "@event:slot:" + bobsSlot)).get(5, TimeUnit.SECONDS);
        game.as("Bob", () -> OnlineMatchClient.sendMatchChat(matchId, "GLOBAL", "hello")).get(5, TimeUnit.SECONDS);
        // Bob's sync claims a score of 2 with two completed ids, his cell and "minecraft:dirt".
        // The board check waits for that 2.
        bobSync(matchId, 2, List.of(bobsSlot, "minecraft:dirt"));

        game.waitUntil(() -> bobsScoreOnTestersBoard() == 2 && count("Bob: hello") == 1);
        // Fifty game ticks plus 2.5 s of wall clock (50 × 50 ms) let more polls run. The counts of
        // one then show that each message and completion is shown once and not repeated on every
        // sync.
        game.tick(50);
        sleepTicks(50);
        assertEquals(1, count("Bob: hello"));
        assertEquals(1, count("Bob completed "));

        // Bob's view of Tester shows score 1 from the single marked cell, that cell's id alone,
        // and both Tester's "gg" and the slot event line for his cell.
        OnlineMatchClient.RuntimeSnapshot bobs = bobSync(matchId, 2, List.of(bobsSlot, "minecraft:dirt"));
        OnlineMatchClient.RuntimePlayerState tester = bobs.players().stream().filter(p -> p.playerName().equals("Tester")).findFirst().orElseThrow();
        assertEquals(1, tester.score());
        assertEquals(List.of(mine.getId()), tester.completedSlotIds());
        List<String> bobsChat = bobs.chatMessages().stream().map(m -> m.playerName() + ": " + m.message()).toList();
        assertTrue(bobsChat.contains("Tester: gg"));
        assertTrue(bobsChat.contains("Tester: @event:slot:" + mine.getId()));

        // Tester's full card ends his game at once, and the match service still learns he won.
        for (String id : TestGame.ids(data.getCurrentCard())) data.markCompleted(game.player.getUUID(), id);
        assertFalse(data.isActive());
        // Bob keeps syncing score 2 while the test waits for the service to record Tester as the
        // winner.
        game.waitUntil(() -> "winner".equals(bobSync(matchId, 2, List.of(bobsSlot)).resultState()));
        assertEquals(List.of("Tester"), bobSync(matchId, 2, List.of(bobsSlot)).winnerPlayerNames());
        // The ended match holds no lock, even once the client's sync starts over (as on rejoining
        // the world), and a later plain game is no part of it.
        OnlineMatchRuntimeSync.clear();
        assertFalse(OnlineGenerationLockManager.shouldLockNow());
        // Two ticks give the pause guard time to act. While a match holds the lock it turns
        // pauseOnLostFocus off, as the lock test shows.
        game.tick(2);
        assertTrue(game.minecraft.options.pauseOnLostFocus, "the pause guard lets go of an ended match");
        // A plain FULL game with one dirt slot, started after the match, must carry an empty match
        // id.
        game.startGame(WinCondition.FULL, "minecraft:dirt");
        assertEquals("", data.activeOnlineMatchId);
    }

    @Test
    void theTeamChestKeepsItsStacksAndWhatChangesWhileASyncIsOut() throws Exception {
        startMatch(false, false);
        // The team chest is switched on after the start. The chest used is the one for Tester's
        // team.
        data.teamChestEnabled = true;
        SimpleContainer chest = TeamChestData.get(game.server).getChest(TeamData.get(game.server).getTeamForPlayer(game.player.getUUID()));
        // The custom name is not part of what the sync lists (an entry such as
        // "minecraft:stone|1"). If the answer rebuilt the stack from that entry, the "Keystone"
        // name would be lost.
        ItemStack named = new ItemStack(Items.STONE);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Keystone"));
        chest.setItem(0, named);
        game.waitUntil(() -> OnlineMatchRuntimeSync.currentRuntimeSnapshot().teamChestSlots().contains("minecraft:stone|1"));
        // Three ticks let the sync's answer be applied before the name is checked.
        game.tick(3);
        assertEquals("Keystone", chest.getItem(0).getHoverName().getString(), "the answer leaves the stack as it is");

        // Dirt put in while a sync is out stays, though the answer lists the chest as it was sent.
        sleepTicks(22);
        // The snapshot object is kept for comparison. One tick follows, then the loop polls for up
        // to 100 ticks (5 s) until currentRuntimeSnapshot returns a different object, compared by
        // reference.
        OnlineMatchClient.RuntimeSnapshot before = OnlineMatchRuntimeSync.currentRuntimeSnapshot();
        game.tick(1);
        for (int i = 0; i < 100 && OnlineMatchRuntimeSync.currentRuntimeSnapshot() == before; i++) sleepTicks(1);
        // The dirt goes into slot 1 only after that change is seen. After three more ticks it must
        // still be there.
        chest.setItem(1, new ItemStack(Items.DIRT));
        game.tick(3);
        assertTrue(chest.getItem(1).is(Items.DIRT));
    }

    @Test
    void rivalsSharedSpawnIsTakenInThePlayWorld() throws Exception {
        String matchId = startMatch(false, false);
        // The cast takes the player's current world, and assertNotSame shows that the match plays
        // in a world other than the server's overworld.
        ServerLevel playWorld = (ServerLevel) game.player.level();
        assertNotSame(game.server.overworld(), playWorld);
        // This sync of Bob's has the shared-spawn flag true with 10, 70, -5. The test checks only
        // x 10 and z -5 on Tester, not the height.
        game.as("Bob", () -> OnlineMatchClient.syncMatchState(matchId, 0, 0, 1, List.of(), List.of(), null, null,
                true, 10, 70, -5, 0L)).get(5, TimeUnit.SECONDS);
        // The two skip votes start the game, and the test then waits for the move to the shared
        // spawn.
        game.as("Bob", () -> OnlineMatchClient.voteSkipDelay(matchId)).get(5, TimeUnit.SECONDS);
        OnlineMatchClient.voteSkipDelay(matchId).get(5, TimeUnit.SECONDS);

        game.waitUntil(() -> game.player.blockPosition().getX() == 10 && game.player.blockPosition().getZ() == -5);
        // The move keeps Tester in the same play world instead of sending him to the overworld.
        assertSame(playWorld, game.player.level());
    }

    @Test
    void forfeitEndsTheMatchForTheOtherAsAWin() throws Exception {
        String matchId = startMatch(false, false);
        // Bob forfeits, and Tester does nothing in reply.
        game.as("Bob", () -> OnlineMatchClient.forfeit(matchId)).get(5, TimeUnit.SECONDS);

        game.waitUntil(() -> TestGame.chat(game.player).contains("[Bingo] Online winner: Tester. Tester is the last player standing."));
        // The winner's game ends after a short delay, not at once.
        assertTrue(data.isActive() && data.pendingWinEndActive);
        game.waitUntil(() -> !data.isActive());
        // When the delayed end finishes, the local game no longer names the match.
        assertEquals("", data.activeOnlineMatchId);
        // Forty ticks and 2 s of wall clock give a late lock screen or a second forfeit time to
        // appear before the checks.
        game.tick(40);
        sleepTicks(40);
        // The ended match holds no lock screen, and Tester sent no forfeit of his own.
        assertNull(game.minecraft.gui.screen());
        OnlineMatchClient.RuntimeSnapshot bobs = bobSync(matchId, 0, List.of());
        assertEquals("winner", bobs.resultState());
        assertEquals(List.of("Tester"), bobs.winnerPlayerNames());
        // Exactly one chat line mentions "forfeited", which is Bob's.
        assertEquals(1, bobs.chatMessages().stream().filter(m -> m.message().contains("forfeited")).count());
    }

    @Test
    void draftBoardEndsWithItsMatchAndTheQueuePageQueuesAgain() throws Exception {
        String matchId = startMatch(true, false);
        // Bob syncs once before the test waits for Tester's draft board.
        bobSync(matchId, 0, List.of());
        game.waitUntil(() -> game.minecraft.gui.screen() instanceof CasinoBingoScreen && ClientCasinoState.isYourTurn());
        game.as("Bob", () -> OnlineMatchClient.forfeit(matchId)).get(5, TimeUnit.SECONDS);

        // The game has ended and no screen is left open, so the board has closed with the match.
        game.waitUntil(() -> !data.isActive() && game.minecraft.gui.screen() == null);
        OnlinePreferencesNavigator.openQueuePage();
        game.waitUntil(() -> game.button("1v1 (0)") != null);
        game.minecraft.extractFrame(0, 0);
        game.click("1v1 (0)");
        game.waitUntil(() -> game.button("Leave Queue") != null);
        assertInstanceOf(OnlinePlayScreen.class, game.minecraft.gui.screen());
    }

    @Test
    void chatTypedDuringAMatchReachesTheRivalAndABlankLineSendsNothing() throws Exception {
        // Outside a match a line is ordinary chat.
        game.minecraft.getConnection().sendChat("hi");
        // One tick lets the server handle the line. "<Tester> hi" is ordinary server chat.
        game.tick(1);
        assertTrue(TestGame.chat(game.player).contains("<Tester> hi"));
        String matchId = startMatch(false, false);

        // A line of spaces only. The count below shows that it produced no match message.
        game.minecraft.getConnection().sendChat("   ");
        game.minecraft.getConnection().sendChat("gl hf");
        game.waitUntil(() -> bobSync(matchId, 0, List.of()).chatMessages().stream().anyMatch(m -> m.message().equals("gl hf")));
        game.tick(2);
        // Tester has exactly one message in the match chat, "gl hf", so the blank line sent
        // nothing.
        assertEquals(1, bobSync(matchId, 0, List.of()).chatMessages().stream().filter(m -> m.playerName().equals("Tester")).count());
        // Only the earlier "hi" appears as server chat, so the line typed during the match went to
        // the match and not to the server.
        assertEquals(1, TestGame.chat(game.player).stream().filter(line -> line.startsWith("<Tester>")).count());
    }

    @Test
    void eliminationReportReachesTheMatchServer() throws Exception {
        String matchId = startMatch(false, false);

        // Bob's snapshot is read straight after this, with no wait, so the test expects the report
        // to have reached the service by the time reportElimination returns.
        OnlineMatchServerReporter.reportElimination(game.server, game.player, "Died in hardcore", "Tester was eliminated.");

        OnlineMatchClient.RuntimeSnapshot bobs = bobSync(matchId, 0, List.of());
        assertTrue(bobs.chatMessages().stream().anyMatch(m -> m.playerName().equals("System") && m.message().equals("Tester was eliminated.")));
        // With Tester eliminated, the service names Bob as the winner.
        assertEquals("winner", bobs.resultState());
        assertEquals(List.of("Bob"), bobs.winnerPlayerNames());
    }

    @Test
    void draftHostPublishesThreeChoicesAndThePickOfThePlayerOnTurnIsPlaced() throws Exception {
        // A draft without rerolls. Tester is the host who publishes the three choices.
        String matchId = startMatch(true, false);
        bobSync(matchId, 0, List.of());
        game.waitUntil(() -> game.minecraft.gui.screen() instanceof CasinoBingoScreen
                && ClientCasinoState.choices().size() == 3 && ClientCasinoState.isYourTurn());
        assertEquals(3, bobSync(matchId, 0, List.of()).draftState().choices().size());

        // The second of the three choices, index 1, is the one picked below.
        ClientCasinoState.VisualSlot picked = ClientCasinoState.choices().get(1);
        game.minecraft.extractFrame(0, 0);
        // The grid is centred in 26-pixel cells. For example, with a GUI width of 320 and size 3,
        // gridLeft = (320 - 78) / 2 = 121.
        int gridLeft = (game.minecraft.guiWidth() - ClientCasinoState.size() * 26) / 2;
        // This clicks the choice list left of the grid, at x = max(8, gridLeft - 166) + 5. The y
        // of 48 + 26 + 5 = 79 falls in the second 26-pixel row, index 1.
        game.minecraft.click(Math.max(8, gridLeft - 166) + 5, 48 + 26 + 5, 0);
        // This clicks grid column 2 in the same row 1, at x = gridLeft + 57. That is why slot (2,
        // 1) must then hold the picked id.
        game.minecraft.click(gridLeft + 26 * 2 + 5, 48 + 26 + 5, 0);
        game.tick(1);

        assertEquals(picked.id(), data.getCurrentCard().getSlot(2, 1).getId());
        assertEquals("Bob", ClientCasinoState.currentTurnPlayer());
        assertFalse(ClientCasinoState.isYourTurn());
        // The test waits until the service holds the one placed slot before reading Bob's draft
        // state.
        game.waitUntil(() -> bobSync(matchId, 0, List.of()).draftState().slots().size() == 1);
        OnlineMatchClient.DraftState bobs = bobSync(matchId, 0, List.of()).draftState();
        assertEquals("Bob", bobs.currentTurnPlayerName());
        assertEquals(picked.id(), bobs.slots().getFirst().id());
        assertEquals(2, bobs.slots().getFirst().x());
        assertEquals(3, bobs.choices().size());
    }

    @Test
    void rerollTurnRerollsOneCellAndPassesTheTurn() throws Exception {
        // A split-draft match ended by the rival's forfeit leaves nothing of its draft to the next.
        String draftMatch = startMatch(true, false);
        bobSync(draftMatch, 0, List.of());
        game.waitUntil(() -> game.minecraft.gui.screen() instanceof CasinoBingoScreen && ClientCasinoState.isYourTurn());
        game.as("Bob", () -> OnlineMatchClient.forfeit(draftMatch)).get(5, TimeUnit.SECONDS);
        game.waitUntil(() -> !data.isActive() && game.minecraft.gui.screen() == null);

        // No draft this time, but rerolls on, so the board opens in its reroll phase.
        String matchId = startMatch(false, true);
        bobSync(matchId, 0, List.of());
        game.waitUntil(() -> game.minecraft.gui.screen() instanceof CasinoBingoScreen
                && ClientCasinoState.isRerollPhase() && ClientCasinoState.isYourTurn());
        List<String> before = TestGame.ids(data.getCurrentCard());

        int gridLeft = (game.minecraft.guiWidth() - ClientCasinoState.size() * 26) / 2;
        // This clicks cell (1,1): x = gridLeft + 31 and y = 79.
        game.minecraft.click(gridLeft + 26 + 5, 48 + 26 + 5, 0);
        game.tick(1);

        ClientCasinoState.VisualSlotPlacement rolled = ClientCasinoState.placementAt(1, 1);
        assertNotNull(rolled);
        assertEquals(rolled.id(), data.getCurrentCard().getSlot(1, 1).getId());
        List<String> after = TestGame.ids(data.getCurrentCard());
        // In the flat id list, cell (1,1) is at index size + 1 whichever of rows or columns comes
        // first. For size 3 that is index 4, and the other eight ids must stay unchanged.
        int size = data.getCurrentCard().getSize();
        for (int i = 0; i < before.size(); i++) {
            if (i != size + 1) assertEquals(before.get(i), after.get(i));
        }
        // Tester has no rerolls left after this one, while Bob still has his one, and the turn
        // passes to Bob.
        assertEquals(0, ClientCasinoState.remainingRerolls());
        assertEquals("Bob", ClientCasinoState.currentTurnPlayer());
        // The test waits until the service records the reroll as its last event before comparing
        // it with the local cell.
        game.waitUntil(() -> bobSync(matchId, 0, List.of()).rerollState().lastEvent() != null);
        OnlineMatchClient.RerollState bobs = bobSync(matchId, 0, List.of()).rerollState();
        assertEquals("Bob", bobs.currentTurnPlayerName());
        assertEquals(1, bobs.remainingFor("Bob"));
        assertEquals(rolled.id(), bobs.lastEvent().id());
        // A second reroll out of turn is refused.
        game.minecraft.click(gridLeft + 5, 48 + 5, 0);
        // The out-of-turn click on cell (0,0) must leave the first id unchanged.
        assertEquals(before.getFirst(), TestGame.ids(data.getCurrentCard()).getFirst());
    }

    @Test
    void lockScreenShowsDuringThePendingStartAndClosesWhenTheGameBegins() throws Exception {
        // Both players are queued and ready, but the start packet is sent here by hand so that the
        // pending phase can be watched.
        OnlineMatchClient.ActiveMatch match = queueAndReady(false, false);
        NetworkHandler.sendToServer(new PacketStartOnlineMatch(match.matchId(), match.definitionJson()));
        // Before the packet is handled, pausing on lost focus is still on.
        assertTrue(game.minecraft.options.pauseOnLostFocus);
        // One tick handles the packet and leaves the start pending, with the lock screen open.
        game.tick(1);
        assertTrue(data.pendingOnlineMatchStart);
        assertInstanceOf(OnlineWorldGenerationScreen.class, game.minecraft.gui.screen());
        // The game does not pause while the match holds the lock.
        assertFalse(game.minecraft.options.pauseOnLostFocus);
        // The lock screen's text comes from these line builders: the match's mode and a wait
        // message.
        assertTrue(OnlineGenerationLockManager.buildSettingsLines().contains("Mode: Full"));
        assertTrue(OnlineGenerationLockManager.buildStatusLines().contains("Please wait while the shared world is generated."));
        game.minecraft.extractFrame(0, 0);
        // Escape does not close it.
        game.minecraft.pressKey(256);
        assertInstanceOf(OnlineWorldGenerationScreen.class, game.minecraft.gui.screen());

        // Once the game is active with its countdown running, the lock screen closes.
        game.waitUntil(() -> data.isActive() && data.startCountdownActive);
        assertNull(game.minecraft.gui.screen());
    }

    @Test
    void preferencesSavedOnTheScreensAreReadBackAndSentWithAQueueJoin() throws Exception {
        // The preset starts with draft off, so clicking "Draft: Off" below must switch it, and
        // load then reports ON.
        TestGame.writeOnlinePreset(false, false);
        OnlinePreferencesNavigator.openGamePage();
        assertInstanceOf(OnlineControllerSettingsScreen.class, game.minecraft.gui.screen());
        game.click("Draft: Off");
        OnlinePreferencesNavigator.openWorldPage();
        assertInstanceOf(OnlineWorldSettingsScreen.class, game.minecraft.gui.screen());
        while (game.button("World Type: Amplified") == null) game.click(label -> label.startsWith("World Type: "));

        // The stores read back what the screens saved. The Amplified world type is stored as mode
        // 1.
        assertEquals(OnlineControllerSettingsStore.PreferenceMode.ON, OnlineControllerSettingsStore.load().draft());
        assertEquals(1, OnlineWorldSettingsStore.load().worldTypeMode());
        // Both players' clients read the same preference files here, so the match takes them whatever side is chosen.
        OnlineMatchClient.joinQueue(OnlineQueueMode.CASUAL_1V1).get(5, TimeUnit.SECONDS);
        game.as("Bob", () -> OnlineMatchClient.joinQueue(OnlineQueueMode.CASUAL_1V1)).get(5, TimeUnit.SECONDS);
        // The definition is read from Tester's snapshot after both have joined, and must carry
        // both saved choices.
        String definition = OnlineMatchClient.refreshQueueSnapshot().get(5, TimeUnit.SECONDS).activeMatch().definitionJson();
        assertTrue(definition.contains("\"draftEnabled\":true"), definition);
        assertTrue(definition.contains("\"worldTypeMode\":1"), definition);
    }

    @Test
    void freshWorldLaunchWritesThePayloadThatTheNewServerConsumes() {
        // Fixed JSON with seed 7 gives the same seeds each run.
        String definition = "{\"matchSeed\":7,\"win\":\"LINE\",\"cardSize\":3,\"playerCount\":2,\"worldTypeMode\":3}";
        // prepareResolvedMatch turns the definition into settings, world and card seeds, which are
        // passed on as one launch would get them.
        OnlineMatchStartManager.GeneratedMatch seeds = OnlineMatchStartManager.prepareResolvedMatch(game.server, definition);
        // The match id "m/7" contains a slash. The world folder checked below is named
        // "JamieBingoOnline-m_7", with an underscore in its place.
        assertTrue(OnlineFreshWorldLaunchManager.launchPublishedMatch(game.minecraft, "m/7", seeds.settingsSeed(), seeds.worldSeed(), seeds.cardSeed()));

        MinecraftServer fresh = game.minecraft.getSingleplayerServer();
        assertNotSame(game.server, fresh);
        Path world = TestGame.GAME_DIR.resolve("saves").resolve("JamieBingoOnline-m_7");
        assertEquals(world.toAbsolutePath(), fresh.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT));
        // No launch file is left in the new world. The fresh server's data already holds the
        // match, which the next checks confirm.
        assertFalse(Files.exists(world.resolve("jamiebingo_online_match.json")));
        BingoGameData freshData = BingoGameData.get(fresh);
        assertTrue(freshData.isActive());
        assertEquals("m/7", freshData.activeOnlineMatchId);
        assertEquals(seeds.cardSeed(), freshData.activeOnlineCardSeed);
        assertEquals(3, freshData.size);
        // A launch without a usable world seed creates nothing.
        assertFalse(OnlineFreshWorldLaunchManager.launchPublishedMatch(game.minecraft, "m8", seeds.settingsSeed(), "not a seed", seeds.cardSeed()));
        assertFalse(Files.exists(TestGame.GAME_DIR.resolve("saves").resolve("JamieBingoOnline-m8")));
    }

    // ---- helpers ----

    /** Both players queue and ready up; Tester's server starts the match from its definition. */
    private String startMatch(boolean draft, boolean rerolls) throws Exception {
        OnlineMatchClient.ActiveMatch match = queueAndReady(draft, rerolls);
        NetworkHandler.sendToServer(new PacketStartOnlineMatch(match.matchId(), match.definitionJson()));
        // Returning only once the game is active and no longer pending means each caller starts
        // with a running match.
        game.waitUntil(() -> data.isActive() && !data.pendingOnlineMatchStart);
        return match.matchId();
    }

    private OnlineMatchClient.ActiveMatch queueAndReady(boolean draft, boolean rerolls) throws Exception {
        // The preset sets draft and rerolls for both players, because both read the same
        // preference files in this JVM.
        TestGame.writeOnlinePreset(draft, rerolls);
        OnlineMatchClient.joinQueue(OnlineQueueMode.CASUAL_1V1).get(5, TimeUnit.SECONDS);
        game.as("Bob", () -> OnlineMatchClient.joinQueue(OnlineQueueMode.CASUAL_1V1)).get(5, TimeUnit.SECONDS);
        OnlineMatchClient.readyMatch().get(5, TimeUnit.SECONDS);
        game.as("Bob", OnlineMatchClient::readyMatch).get(5, TimeUnit.SECONDS);
        // The match is read back after both ready calls. Its order lists Tester first, which makes
        // him the host in these tests.
        OnlineMatchClient.ActiveMatch match = OnlineMatchClient.refreshQueueSnapshot().get(5, TimeUnit.SECONDS).activeMatch();
        assertEquals(List.of("Tester", "Bob"), match.playerNames());
        return match;
    }

    /** One sync of Bob's client: his score and completed slots; it returns what his client is told. */
    private OnlineMatchClient.RuntimeSnapshot bobSync(String matchId, int score, List<String> slots) {
        // Checked exceptions are wrapped so that bobSync can be called inside waitUntil lambdas.
        try {
            // The false flag and the zeros after it send no shared spawn, unlike the rival-spawn
            // test, which passes true with coordinates.
            return game.as("Bob", () -> OnlineMatchClient.syncMatchState(matchId, score, 0, 1, slots, List.of(), null, null,
                    false, 0, 0, 0, 0L)).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This returns -1 when no team lists Bob among the values of its memberNames, so a board with
     * no score for Bob never equals 2.
     */
    private static int bobsScoreOnTestersBoard() {
        for (ClientTeamScoreData.TeamEntry team : ClientTeamScoreData.getTeamsSorted()) {
            if (team.memberNames.containsValue("Bob")) return team.totalScore;
        }
        return -1;
    }

    /** Chat lines on Tester's screen that contain the text. */
    private long count(String text) {
        // This counts lines that contain the text, so a line that appears twice counts twice.
        return game.chat().stream().filter(line -> line.contains(text)).count();
    }

    private static void sleepTicks(int ticks) {
        try {
            // This is 50 ms per tick, the game's rate of 20 ticks per second. It is wall clock
            // only, and no game ticks run meanwhile.
            Thread.sleep(50L * ticks);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
