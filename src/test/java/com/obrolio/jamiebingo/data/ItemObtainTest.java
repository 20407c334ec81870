/*
 * Checks that items a player holds complete goals for that player's team only, with the checks
 * made after server ticks. It also covers counted slots from a card swap, LINE wins with their
 * chat line and card moment, UNIQUE scoring, Drop Slots tiles cleared by held items or quest
 * progress, and creative clicks on the card screen. The stack, team and dropSlots helpers build
 * counted stacks, look up a player's team in TeamData, and set up a small Drop Slots board whose
 * pool is cut down by blacklisting everything else for the tester.
 */
package com.obrolio.jamiebingo.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.obrolio.jamiebingo.ItemDefinition;
import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.cardswap.CardSwapData;
import com.obrolio.jamiebingo.cardswap.CardSwapManager;
import com.obrolio.jamiebingo.client.BingoCardScreen;
import com.obrolio.jamiebingo.client.ClientCardLayoutSettings;
import com.obrolio.jamiebingo.dropslots.ClientDropSlots;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Board;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Tile;
import com.obrolio.jamiebingo.network.PacketCardMoment;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** A player who obtains a card item completes its goal; card moments; creative completion from the card. */
class ItemObtainTest {
    private static ItemStack stack(String id, int count) {
        // setCount replaces the stack's count, so stack("minecraft:bread", 7) gives seven bread in
        // one stack.
        ItemStack stack = ItemLookupUtil.stack(id);
        stack.setCount(count);
        return stack;
    }

    private static UUID team(TestGame game, ServerPlayer player) {
        return TeamData.get(game.server).getTeamForPlayer(player.getUUID());
    }

    /** A Drop Slots game (one column of two rows, a drop a second) whose pool is these ids only. */
    private static Board dropSlots(TestGame game, String... pool) {
        // The pool is narrowed by exclusion: every quest id and allowed item id is collected, the
        // pool ids are taken out, and the rest goes on the tester's blacklist.
        BingoGameData data = BingoGameData.get(game.server);
        List<String> banned = new ArrayList<>();
        for (QuestDefinition q : QuestDatabase.getQuests()) banned.add(q.id);
        for (ItemDefinition item : ItemDatabase.getAllowedItems()) banned.add(item.id());
        banned.removeAll(List.of(pool));
        data.setPlayerBlacklist(game.player.getUUID(), banned);
        data.composition = CardComposition.HYBRID_CATEGORY;
        // The first pool id decides the card mix: a quest pool draws 100 % quests, an item pool 0
        // %. That keeps the draw inside the pool.
        data.questPercent = pool[0].startsWith("quest.") ? 100 : 0;
        data.size = 1;
        data.winCondition = WinCondition.DROP_SLOTS;
        data.dropSlots.width = 1;
        data.dropSlots.height = 2;
        data.dropSlots.intervalSeconds = 1;
        data.dropSlots.speedTenths = 100;
        game.play();
        game.tick(1);
        // Boards are keyed by the team's UUID as a string.
        Board board = data.dropSlots.boards.get(team(game, game.player).toString());
        // A tile with a negative y is still falling; up to 100 ticks are spent waiting for one to
        // land at y >= 0.
        for (int i = 0; i < 100 && board.tiles.stream().noneMatch(t -> t.y >= 0); i++) game.tick(1);
        return board;
    }

    @Test
    void pickedUpCardItemsCompleteTheirSlotsForThePlayersTeamOnly() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = game.startGame(WinCondition.FULL, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        game.player.getInventory().add(stack("minecraft:dirt", 1));
        game.player.getInventory().add(stack("minecraft:bread", 3));
        // Both stacks are held, so both their slots complete for the tester's team. Bob's team,
        // which holds nothing, must stay empty.
        game.tick(45);
        assertEquals(Set.of("minecraft:dirt", "minecraft:bread"), Set.copyOf(data.getTeamProgressForDisplay(team(game, game.player))));
        assertTrue(data.getTeamProgressForDisplay(team(game, bob)).isEmpty());
    }

    @Test
    void aCountedSlotCompletesOnlyOnceTheHeldCountReachesIt() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        // With count stacks on, a chest stack of 7 bread becomes a slot that needs 7 bread held.
        // Six is not enough, and adding the seventh completes it.
        data.cardSwapCountStacksEnabled = true;
        assertTrue(CardSwapManager.startPrep(game.server, data));
        CardSwapData.get(game.server).getChest(team(game, game.player)).setItem(0, stack("minecraft:bread", 7));
        CardSwapManager.finalizePrep(game.server, data);
        // After finalizePrep, 12 ticks are enough for the game to become active.
        game.tick(12);
        assertTrue(data.active);

        game.player.getInventory().add(stack("minecraft:bread", 6));
        game.tick(45);
        assertTrue(data.getTeamProgressForDisplay(team(game, game.player)).isEmpty());
        game.player.getInventory().add(stack("minecraft:bread", 1));
        game.tick(20);
        assertEquals(List.of("minecraft:bread"), List.copyOf(data.getTeamProgressForDisplay(team(game, game.player))));
    }

    @Test
    void aLineOfPickedUpItemsWinsALineGameWithItsChatLineAndCardMoment() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = game.startGame(WinCondition.LINE, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        // Dirt and stone form the first row of the two-by-two card, so holding both wins the LINE
        // game.
        game.player.getInventory().add(stack("minecraft:dirt", 1));
        game.player.getInventory().add(stack("minecraft:stone", 1));
        game.tick(20);
        assertFalse(data.isActive());
        assertEquals(team(game, game.player), data.winningTeamId);
        assertTrue(TestGame.chat(bob).stream().anyMatch(line -> line.endsWith("Team] wins the game!")));
        PacketCardMoment moment = TestGame.received(game.player, PacketCardMoment.class).getLast();
        assertEquals("BINGO!", moment.heading());
        assertTrue(moment.detail().endsWith("Team wins the game!"));
        // The card moment is expected only for the winning player; Bob gets the chat line but no
        // moment.
        assertTrue(TestGame.received(bob, PacketCardMoment.class).isEmpty());

        // The same card again: what is still held from the last game completes nothing.
        game.startGame(WinCondition.LINE, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        game.tick(20);
        assertTrue(data.isActive());
        assertTrue(data.getTeamProgressForDisplay(team(game, game.player)).isEmpty());
    }

    @Test
    void inUniqueAHeldItemScoresOnlyTheTeamsFirstFindAndTheTimeLimitEndsTheGame() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        data.winCondition = WinCondition.UNIQUE;
        // UNIQUE scores a point for each item the team finds for the first time. Here the diamond
        // scores 1, and holding it again after clearing the inventory adds nothing and sends no
        // second "discovered" line.
        data.uniqueRarityIntegrationEnabled = false;
        // The kit's items are given, not found: they score nothing.
        data.starterKitMode = 1;
        game.play();
        game.player.getInventory().add(stack("minecraft:diamond", 1));
        game.tick(20);
        assertEquals(1, TeamScoreData.get(game.server).getTeamScore(team(game, game.player)));
        game.player.getInventory().clearContent();
        game.tick(10);
        game.player.getInventory().add(stack("minecraft:diamond", 1));
        game.tick(20);
        assertEquals(1, TeamScoreData.get(game.server).getTeamScore(team(game, game.player)));
        assertEquals(1, TestGame.chat(game.player).stream().filter(line -> line.endsWith("discovered Diamond (+1 point)")).count());
        // A stone axe beyond the kit's is a find.
        game.player.getInventory().add(stack("minecraft:stone_axe", 2));
        game.tick(20);
        assertEquals(2, TeamScoreData.get(game.server).getTeamScore(team(game, game.player)));

        // At the time limit the team with the highest score wins.
        data.countdownEnabled = true;
        data.countdownMinutes = 1;
        game.tick(1200);
        assertFalse(data.isActive());
        assertTrue(TestGame.chat(game.player).stream().anyMatch(line -> line.endsWith("wins the game on time!")));
    }

    @Test
    void inDropSlotsAHeldItemClearsItsTile() {
        TestGame game = new TestGame();
        Board board = dropSlots(game, "minecraft:diamond");
        Tile tile = board.tiles.getFirst();
        game.player.getInventory().add(stack("minecraft:diamond", 1));
        // The held diamond clears its tile from the board and gives the team 1 point.
        game.tick(10);
        assertFalse(board.tiles.contains(tile));
        assertEquals(1, TeamScoreData.get(game.server).getTeamScore(team(game, game.player)));
    }

    @Test
    void aQuestTileAtItsMaximumClearsWhileDropsFail() {
        TestGame game = new TestGame();
        Board board = dropSlots(game, "quest.crouch_for_100m");
        Tile tile = board.tiles.getFirst();
        // A one-id pool is used up by its first drop, so every later drop fails while the quest
        // tile stays on the board.
        game.tick(40); // the pool is spent: every drop now fails
        // Progress of 10000 is the quest's maximum, which clears its tile.
        QuestTracker.setProgress(game.player, "quest.crouch_for_100m", 10000);
        game.tick(40);
        assertFalse(board.tiles.contains(tile));
    }

    @Test
    void aCreativeClickOnACardSlotCompletesIt() {
        TestGame game = new TestGame();
        BingoGameData data = game.startGame(WinCondition.FULL, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        game.minecraft.gui.setScreen(new BingoCardScreen());
        game.tick(1);
        BingoCardScreen screen = (BingoCardScreen) game.minecraft.gui.screen();
        // Just right of and below the centre of the screen lies the bottom-right slot of the
        // two-by-two card, which holds apple.
        game.minecraft.click(screen.width / 2 + 4, screen.height / 2 + 4, 0); // the bottom-right slot
        game.tick(2);
        assertTrue(data.getTeamProgressForDisplay(team(game, game.player)).isEmpty(), "a survival click does nothing");

        // The single tick after the mode change comes before the second click.
        game.player.setGameMode(GameType.CREATIVE);
        game.tick(1);
        game.minecraft.click(screen.width / 2 + 4, screen.height / 2 + 4, 0);
        game.tick(2);
        assertEquals(List.of("minecraft:apple"), List.copyOf(data.getTeamProgressForDisplay(team(game, game.player))));
    }

    @Test
    void aCreativeClickOnADropSlotsTileClearsIt() {
        TestGame game = new TestGame();
        Board board = dropSlots(game, "minecraft:diamond");
        game.player.setGameMode(GameType.CREATIVE);
        game.minecraft.gui.setScreen(new BingoCardScreen());
        game.tick(40); // the tile rests on the bottom row
        Tile tile = ClientDropSlots.state.boards.get("view").tiles.getFirst();
        ClientCardLayoutSettings.LayoutResult l = ClientDropSlots.layout(game.minecraft.guiWidth(), game.minecraft.guiHeight(), true);
        // Clicks the centre of the tile's cell in the client's "view" board. For column 0 and y 1
        // the click lands at startX + 0.5 boxSize, startY + 1.5 boxSize.
        game.minecraft.click(l.startX + (tile.column + 0.5) * l.boxSize, l.startY + (tile.y + 0.5) * l.boxSize, 0);
        game.tick(2);
        assertTrue(board.tiles.isEmpty());
    }
}
