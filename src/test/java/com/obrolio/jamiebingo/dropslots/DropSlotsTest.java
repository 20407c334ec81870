/*
 * Tests the Drop Slots mode. On the settings side it checks that changes reach the server only in
 * the pregame box, that values are clamped, and that they survive a save. In play it checks that
 * each drop lands in the same column on every team's board, and that a board whose full column
 * takes a drop is out, while the last board left wins. It also checks tile modifiers, the client's
 * rendering of its board, per-player quest progress on tiles, which items may drop, and hardcore
 * knockouts. Helpers start a game with given board settings, find a player's board by team, tick
 * until a condition holds, and count landed tiles.
 */
package com.obrolio.jamiebingo.dropslots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.obrolio.jamiebingo.ItemDefinition;
import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.BingoCardScreen;
import com.obrolio.jamiebingo.client.ClientCardLayoutSettings;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.ItemDatabase;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.data.TeamScoreData;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Board;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Modifier;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Tile;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import org.junit.jupiter.api.Test;

class DropSlotsTest {
    /**
     * Frames saved by the rendering test go under target/frames, relative to the working
     * directory.
     */
    private static final Path FRAMES = Path.of("target", "frames");

    /** Starts a Drop Slots game with the board settings; every online player has a team of their own. */
    private static BingoGameData start(TestGame game, int width, int height, int intervalSeconds) {
        BingoGameData data = BingoGameData.get(game.server);
        data.winCondition = WinCondition.DROP_SLOTS;
        data.dropSlots.width = width;
        data.dropSlots.height = height;
        data.dropSlots.intervalSeconds = intervalSeconds;
        data.dropSlots.speedTenths = 100;
        game.play();
        game.tick(1); // the boards are made on the first tick of play
        return data;
    }

    private static Board board(BingoGameData data, ServerPlayer player) {
        // Boards are keyed by the team UUID as a string, and the team is found through the
        // player's own server.
        return data.dropSlots.boards.get(TeamData.get(player.level().getServer()).getTeamForPlayer(player.getUUID()).toString());
    }

    private static void tickUntil(TestGame game, int maxTicks, BooleanSupplier done) {
        // The condition is checked before each tick, so an already-true condition costs no ticks.
        // The final assert fails the test if maxTicks ran out first.
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) game.tick(1);
        assertTrue(done.getAsBoolean(), "not reached in " + maxTicks + " ticks");
    }

    private static long landed(Board board) {
        // Landed tiles have y >= 0; falling ones are not counted.
        return board.tiles.stream().filter(t -> t.y >= 0).count();
    }

    @Test
    void settingsFromTheScreenReachTheServerOnlyInThePregameBoxAndAreClamped() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        data.pregameBoxActive = true;
        DropSlotsSettingsScreen screen = new DropSlotsSettingsScreen(null);
        game.minecraft.gui.setScreen(screen);
        game.tick(2);
        // The columns slider (first row) dragged to its right end: 12 columns.
        int left = screen.width / 2 - 145, top = Math.max(32, (screen.height - Math.clamp((screen.height - 96) / 6, 16, 28) * 6 - 62) / 2);
        // A click at the right end of the first-row slider sets the largest column count, 12.
        game.minecraft.click(left + 289, top + 5, 0);
        game.tick(2);
        assertEquals(12, data.dropSlots.width);
        assertEquals(12, ClientDropSlots.state.width, "the server's copy comes back to the screen");

        // Every out-of-range value is expected to come back at its bound. For example, 99 columns
        // becomes 12 and a 500-second interval becomes 120.
        NetworkHandler.sendToServer(new PacketDropSlotsSettings(99, 1, 500, 0, 9, 0, true, 0));
        game.tick(2);
        DropSlotsState s = data.dropSlots;
        assertEquals(List.of(12, 3, 120, 2, 3, 1, 1), List.of(s.width, s.height, s.intervalSeconds, s.speedTenths, s.rampMode, s.rampStrengthPercent, s.modifierChancePercent));
        assertTrue(s.modifiersEnabled);

        // Outside the pregame box the slider moves on the client only.
        data.pregameBoxActive = false;
        // The left end of the slider is 2 columns. The client shows it, but the server keeps 12
        // because the pregame box is off.
        game.minecraft.click(left + 4, top + 5, 0);
        game.tick(2);
        assertEquals(2, ClientDropSlots.state.width);
        assertEquals(12, data.dropSlots.width);

        // The settings survive a save and load.
        assertEquals(3, BingoGameData.load(data.save(new CompoundTag())).dropSlots.rampMode);
    }

    @Test
    void theSameTileDropsOnEveryBoardAndTheLastBoardStandingWins() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = start(game, 2, 3, 1);
        // With a one-second interval, 20 ticks bring the first drop, and it lands on both boards
        // with the same id and column.
        game.tick(20);
        Board tester = board(data, game.player), bobs = board(data, bob);
        assertEquals(1, tester.tiles.size());
        assertEquals(tester.tiles.getFirst().id, bobs.tiles.getFirst().id);
        assertEquals(tester.tiles.getFirst().column, bobs.tiles.getFirst().column);
        String viewJson = TestGame.received(bob, PacketDropSlotsState.class).getLast().json();
        assertFalse(viewJson.contains(TeamData.get(game.server).getTeamForPlayer(game.player.getUUID()).toString()), "Bob sees only his board");

        // Bob clears every landed tile; the tester's board fills until a full column takes a drop.
        UUID bobTeam = TeamData.get(game.server).getTeamForPlayer(bob.getUUID());
        tickUntil(game, 600, () -> {
            // The tiles are copied first because complete removes the tile from the list being
            // walked.
            for (Tile t : new ArrayList<>(bobs.tiles)) {
                if (t.y >= 0) DropSlotsManager.complete(game.server, data, bobTeam, bob.getUUID(), t.id);
            }
            return !data.active;
        });
        assertTrue(tester.out);
        // The tester's board is out once one of its two columns holds all 3 rows (height 3) and
        // takes another drop.
        assertTrue(tester.tiles.stream().filter(t -> t.column == 0).count() == 3 || tester.tiles.stream().filter(t -> t.column == 1).count() == 3);
        assertFalse(bobs.out);
        assertEquals(bobTeam, data.winningTeamId);
        assertTrue(data.isPlayerEliminated(game.player.getUUID()));
        assertTrue(TestGame.chat(bob).getLast().endsWith("wins the game!"));
    }

    @Test
    void aLoneBoardThatOverloadsEndsTheGameWithNoWinner() {
        TestGame game = new TestGame();
        BingoGameData data = start(game, 2, 3, 1);
        // With a single team no board is left standing, so the overload ends the game with a null
        // winner.
        tickUntil(game, 600, () -> !data.active);
        assertNull(data.winningTeamId);
        assertTrue(TestGame.chat(game.player).getLast().contains("No team wins"));
    }

    @Test
    void completingATileFiresItsModifierOnceAndSendsTheClaim() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = start(game, 12, 16, 1);
        Board tester = board(data, game.player), bobs = board(data, bob);
        tickUntil(game, 400, () -> landed(tester) >= 4 && landed(bobs) >= 4);
        // A 120-second interval keeps new drops from arriving during the checks; the tick after it
        // lets the change take effect.
        data.dropSlots.intervalSeconds = 120;
        game.tick(1);
        List<Tile> tiles = tester.tiles.stream().filter(t -> t.y >= 0).toList();
        Tile locked = tiles.get(0), plus = tiles.get(1), minus = tiles.get(2);
        Modifier[] kinds = {Modifier.LOCKED, Modifier.PLUS_ONE, Modifier.MINUS_ONE};
        for (Board b : List.of(tester, bobs)) for (Tile t : b.tiles) for (int i = 0; i < 3; i++) {
            // A shared drop carries the same token on every board, so each modifier is set on both
            // copies of the same tile.
            if (t.token == tiles.get(i).token) t.modifier = kinds[i];
        }
        UUID testerTeam = TeamData.get(game.server).getTeamForPlayer(game.player.getUUID());
        UUID bobTeam = TeamData.get(game.server).getTeamForPlayer(bob.getUUID());
        int claimsBefore = TestGame.received(bob, PacketDropSlotsClaim.class).size();

        // LOCKED: Bob's copy is locked and cannot be completed.
        assertTrue(DropSlotsManager.complete(game.server, data, testerTeam, game.player.getUUID(), locked.id));
        assertTrue(bobs.tiles.stream().filter(t -> t.token == locked.token).allMatch(t -> t.locked));
        assertFalse(DropSlotsManager.complete(game.server, data, bobTeam, bob.getUUID(), locked.id));
        assertTrue(TestGame.chat(bob).stream().anyMatch(line -> line.startsWith("[Drop Slots] Team") && line.endsWith("triggered the Locked modifier!")));
        assertEquals(claimsBefore + 1, TestGame.received(bob, PacketDropSlotsClaim.class).size());
        // The first completion scores 1; the +1 and −1 completions below raise the total to 3.
        assertEquals(1, TeamScoreData.get(game.server).getTeamScore(testerTeam));

        // +1: every other board receives its next shared tile now; the modifier fires only once.
        int testerTiles = tester.tiles.size(), bobTiles = bobs.tiles.size();
        assertTrue(DropSlotsManager.complete(game.server, data, testerTeam, game.player.getUUID(), plus.id));
        assertEquals(testerTiles - 1, tester.tiles.size());
        // +1 gives Bob's board its next shared tile at once. When Bob then completes his copy, the
        // tester's board must not change, because the modifier has already fired.
        assertEquals(bobTiles + 1, bobs.tiles.size());
        assertTrue(DropSlotsManager.complete(game.server, data, bobTeam, bob.getUUID(), plus.id));
        assertEquals(testerTiles - 1, tester.tiles.size(), "Bob's copy has lost the claimed modifier");

        // -1: a random tile of the tester's board is marked and cleared as a chain step later.
        assertTrue(DropSlotsManager.complete(game.server, data, testerTeam, game.player.getUUID(), minus.id));
        // −1 marks one of the tester's own tiles pendingChain, and it is removed on a later tick
        // with a claim packet of its own.
        Tile target = tester.tiles.stream().filter(t -> t.pendingChain).findFirst().orElseThrow();
        int claims = TestGame.received(game.player, PacketDropSlotsClaim.class).size();
        tickUntil(game, 100, () -> !tester.tiles.contains(target));
        assertEquals(claims + 1, TestGame.received(game.player, PacketDropSlotsClaim.class).size());
        assertEquals(3, TeamScoreData.get(game.server).getTeamScore(testerTeam), "a chain clear scores nothing");
    }

    @Test
    void theCardKeyShowsTheBoardTheClientReceived() throws Exception {
        TestGame game = new TestGame();
        BingoGameData data = start(game, 6, 8, 1);
        Board own = board(data, game.player);
        // The board is 8 rows high, so y 7 is the bottom row where the tile comes to rest.
        tickUntil(game, 200, () -> own.tiles.stream().anyMatch(t -> t.y == 7));
        data.dropSlots.intervalSeconds = 120;
        game.tick(6);

        game.minecraft.pressKey(66);
        game.tick(1);
        assertTrue(game.minecraft.gui.screen() instanceof BingoCardScreen);
        game.minecraft.renderFrame(0, 0);
        // The sleep lets the arrival flash over the tile's column end before the frame is sampled.
        Thread.sleep(1400); // past the arrival flash over the tile's column
        game.minecraft.saveFrame(FRAMES.resolve("drop-slots-board.png"), 0, 0);
        BufferedImage frame = game.minecraft.renderFrame(0, 0);
        int w = game.minecraft.guiWidth(), h = game.minecraft.guiHeight();
        ClientCardLayoutSettings.LayoutResult l = ClientDropSlots.layout(w, h, true);
        Tile resting = ClientDropSlots.state.boards.get("view").tiles.stream().filter(t -> t.y == 7).findFirst().orElseThrow();
        // tx and ty are the top-left corner of the resting tile's cell. The frame is sampled 2 px
        // inside it, at doubled GUI coordinates.
        int tx = l.startX + resting.column * l.boxSize, ty = l.startY + 7 * l.boxSize;
        assertEquals(0x172B3C, frame.getRGB((tx + 2) * 2, (ty + 2) * 2) & 0xFFFFFF, "the tile body");
        // The neighbouring column is checked as an empty cell only when the server board has no
        // tile there.
        int emptyColumn = resting.column == 0 ? 1 : 0;
        if (own.tiles.stream().noneMatch(t -> t.column == emptyColumn)) {
            assertNotEquals(0x172B3C, frame.getRGB((l.startX + emptyColumn * l.boxSize + 2) * 2, (ty + 2) * 2) & 0xFFFFFF, "an empty cell");
        }

        game.minecraft.pressKey(66);
        assertNull(game.minecraft.gui.screen());
        // The board stops with its game: the client's board reads finished (no warnings in the lobby).
        data.stopGame();
        game.tick(1);
        assertTrue(ClientDropSlots.state.finished);
    }

    @Test
    void questProgressCountsPerPlayerOnTheTileAndAHeldGoalIsNotDropped() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        TeamData teams = TeamData.get(game.server);
        // Bob joins the tester's team, so their progress adds up on the same tile.
        UUID team = teams.ensureAssigned(game.player);
        teams.movePlayerToTeam(bob.getUUID(), team);
        BingoGameData data = BingoGameData.get(game.server);
        // The pool: one quest (crouching, 100 m), and two items of which the tester holds one.
        List<String> banned = new ArrayList<>();
        for (QuestDefinition q : QuestDatabase.getQuests()) if (!q.id.equals("quest.crouch_for_100m")) banned.add(q.id);
        List<String> items = new ArrayList<>();
        for (ItemDefinition item : ItemDatabase.getAllowedItems()) {
            // The pool keeps the first two allowed items that are not on the Drop Slots blacklist;
            // every other item is banned.
            if (items.size() < 2 && !data.dropSlotsBlacklist().contains(item.id())) items.add(item.id());
            else banned.add(item.id());
        }
        data.setPlayerBlacklist(game.player.getUUID(), banned);
        data.composition = CardComposition.HYBRID_CATEGORY;
        data.questPercent = 100;
        data.size = 1; // the (unused) card of a pool this small
        start(game, 6, 8, 1);
        game.player.getInventory().add(ItemLookupUtil.stack(items.get(0)));
        Board board = board(data, game.player);

        // Progress made before the tile appears is not counted: the tile starts from 0.
        QuestTracker.setProgress(game.player, "quest.crouch_for_100m", 9000); // before the tile: not counted
        tickUntil(game, 100, () -> DropQuestTracker.tile(game.player, "quest.crouch_for_100m") != null);
        Tile quest = DropQuestTracker.tile(game.player, "quest.crouch_for_100m");
        assertEquals(0, QuestTracker.getProgress(game.player, "quest.crouch_for_100m"));
        QuestTracker.setProgress(game.player, "quest.crouch_for_100m", 6000);
        QuestTracker.setProgress(bob, "quest.crouch_for_100m", 5000);
        // Each player's progress is stored on the tile under that player's UUID string.
        assertEquals(6000, quest.questProgress.get(game.player.getUUID().toString()).value);
        assertEquals(5000, quest.questProgress.get(bob.getUUID().toString()).value);
        assertEquals(100, QuestTracker.getTeamProgress(game.server, team, "quest.crouch_for_100m"));
        game.tick(20);
        // 6000 + 5000 together clear the tile, which scores 1 for the team.
        assertFalse(board.tiles.contains(quest), "the team's 60 m + 50 m complete the tile");
        assertEquals(1, TeamScoreData.get(game.server).getTeamScore(team));

        // The second drop is the item nobody holds; the held one waits until it leaves the inventory.
        assertTrue(board.tiles.stream().anyMatch(t -> t.id.equals(items.get(1))));
        assertTrue(board.tiles.stream().noneMatch(t -> t.id.equals(items.get(0))));
        // The first item is held by the tester, so DropSlotEligibility reports it unsafe and it is
        // not dropped. Once the inventory is cleared, it drops within 60 ticks.
        assertTrue(DropSlotEligibility.unsafe(game.server, data, items.get(0)));
        game.player.getInventory().clearContent();
        tickUntil(game, 60, () -> board.tiles.stream().anyMatch(t -> t.id.equals(items.get(0))));
    }

    @Test
    void aTeamKnockedOutInHardcoreLeavesTheLastBoardTheWinAtOnce() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData.get(game.server).hardcoreEnabled = true;
        // A 30-second interval keeps drops from interfering. Bob's hardcore death knocks out his
        // team, which leaves the tester's board the winner two ticks later.
        BingoGameData data = start(game, 3, 5, 30);
        bob.die(new DamageSource("lava", null, null));
        game.tick(2);
        assertFalse(data.isActive());
        assertEquals(TeamData.get(game.server).getTeamForPlayer(game.player.getUUID()), data.winningTeamId);
    }
}
