/*
 * Drives the Card Swap game mode on a TestGame server, from starting prep through building,
 * swapping and play. CardSwapManager.startPrep begins prep and resets the players. Each team's
 * builder chest, held in CardSwapData, is turned into a preview card that is synced to the client.
 * finalizePrep assigns every team another team's build, moves everyone through the waiting room
 * and starts play on the received cards. The tests cover refusals during a running game, separate
 * per-player prep worlds, saving and reloading the chest, quest tokens and the timer-driven end of
 * prep, checking server data, client state and received packets.
 */
package com.obrolio.jamiebingo.cardswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.ClientCardData;
import com.obrolio.jamiebingo.client.ClientGameState;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.menu.CardSwapBuilderMenu;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.PacketOpenCardSwapChest;
import com.obrolio.jamiebingo.network.PacketSyncCard;
import com.obrolio.jamiebingo.network.PacketSyncGameTimer;
import com.obrolio.jamiebingo.network.packet.PacketStartOnlineMatch;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.util.ItemLookupUtil;
import com.obrolio.jamiebingo.world.CardSwapWaitingRoomManager;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CardSwapTest {

    /**
     * The count is set after the lookup, so any count can be requested. The helper is
     * package-visible because the screen tests also use it.
     */
    static ItemStack stack(String id, int count) {
        ItemStack stack = ItemLookupUtil.stack(id);
        stack.setCount(count);
        return stack;
    }

    private static String idAt(BingoCard card, int x, int y) {
        // Both a missing card and an empty slot yield null, so assertions can compare positions
        // that have no item.
        BingoSlot slot = card == null ? null : card.getSlot(x, y);
        return slot == null ? null : slot.getId();
    }

    /** The card of the last card sync that carried one. */
    private static BingoCard lastCard(ServerPlayer player) {
        // Syncs without a card are dropped, and reduce keeps the last one that remains; the result
        // is null if no sync carried a card.
        return TestGame.received(player, PacketSyncCard.class).stream().map(PacketSyncCard::card)
                .filter(java.util.Objects::nonNull).reduce((a, b) -> b).orElse(null);
    }

    @Test
    void startPrepRefusesDuringAGameAndOtherwiseStartsPrep() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        data.skillTreeModeEnabled = true;
        assertTrue(data.startGame(game.server));
        // A Skill Tree game is running, so prep is refused and its flag stays off.
        assertFalse(CardSwapManager.startPrep(game.server, data));
        assertFalse(data.cardSwapPrepActive);
        // A kit bought in that Skill Tree game is not carried into Card Swap.
        assertTrue(data.markCompleted(game.player.getUUID(), data.currentCard.getSlot(0, 0).getId()));
        assertTrue(data.purchaseSkillTreeNode(game.server, game.player.getUUID(), "minimal_starter_kit"));
        data.stopGame();
        data.skillTreeModeEnabled = false;

        game.player.getInventory().add(stack("minecraft:diamond", 1));
        // 99 minutes is asked for, and the assertion below expects it clamped to 60.
        data.cardSwapPrepMinutes = 99;
        assertTrue(CardSwapManager.startPrep(game.server, data));
        game.tick(1);

        assertEquals(WinCondition.CARD_SWAP, data.winCondition);
        assertTrue(data.cardSwapPrepActive && data.active);
        assertEquals(60, data.cardSwapPrepMinutes);
        // Starting prep empties the inventory, so the diamond added above is gone.
        assertTrue(game.player.getInventory().isEmpty());
        // The starter kit level bought in the stopped game is back to 0 for the player's team.
        assertEquals(0, data.starterKitLevel(TeamData.get(game.server).getTeamForPlayer(game.player.getUUID())));
        assertTrue(game.chat().contains("[Bingo] Card Swap prep started. Build a card for another team."));
        // Everyone is already in the (vanilla) prep world, so the timer runs at once.
        assertTrue(data.cardSwapPrepEndTick > 0);
        // At least one timer sync told the client to show the timer.
        assertTrue(TestGame.received(game.player, PacketSyncGameTimer.class).stream().anyMatch(PacketSyncGameTimer::visible));
    }

    @Test
    void prepStartsEachPlayerInTheirOwnWorldWithTheTimerAndEachPreviewFollowsItsBuilderChest() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = BingoGameData.get(game.server);
        // Mode 2 is the mode in which each player gets an overworld of their own, as the level
        // checks below show.
        data.worldSeparateDimensionsMode = 2;
        assertTrue(CardSwapManager.startPrep(game.server, data));
        game.tick(1);
        ServerLevel mine = SeparateDimensionManager.overworldFor(game.server, data, game.player);
        assertTrue(mine.dimension().identifier().getPath().startsWith("separate/player/"));
        assertEquals(mine, game.player.level());
        assertEquals(SeparateDimensionManager.overworldFor(game.server, data, bob), bob.level());
        assertNotEquals(mine, bob.level());
        // The end tick lies in the future, so the timer is counting down and prep has not ended.
        assertTrue(data.cardSwapPrepEndTick > game.server.getTickCount());
        assertTrue(data.cardSwapPrepSpawnSet);

        NetworkHandler.sendToServer(new PacketOpenCardSwapChest());
        game.tick(1);
        CardSwapBuilderMenu menu = assertInstanceOf(CardSwapBuilderMenu.class, game.player.containerMenu);
        // 25 slots make a 5x5 card, read row by row.
        assertEquals(25, menu.getBuilderSlotCount());
        // Second cell of the first row; the same item again further on is left off the card.
        menu.getSlot(1).setByPlayer(stack("minecraft:diamond", 1));
        // Slot 7 is column 2 of row 1 on a 5-wide grid, so its position on the card is (2, 1), and
        // it stays empty because the diamond is already used.
        menu.getSlot(7).setByPlayer(stack("minecraft:diamond", 1));
        game.tick(1);
        assertEquals("minecraft:diamond", idAt(ClientCardData.getCard(), 1, 0));
        assertNull(idAt(ClientCardData.getCard(), 2, 1));
        // Once a second every team's preview is rebuilt from its own chest.
        game.tick(20);
        assertEquals("minecraft:diamond", idAt(ClientCardData.getCard(), 1, 0));
        // Bob's team has its own chest, so the diamond does not appear on his preview.
        assertNull(idAt(lastCard(bob), 1, 0));

        game.player.closeContainer();
        // The slot is cleared after the menu is closed; the preview below empties, which shows
        // that the menu slot writes through to the team's stored chest.
        menu.getSlot(1).set(ItemStack.EMPTY);
        game.tick(20);
        assertNull(idAt(ClientCardData.getCard(), 1, 0));
    }

    @Test
    void builderChestOpensOnlyDuringPrepAndKeepsItsItemsAcrossASaveAndLoad() {
        TestGame game = new TestGame();
        // Outside prep the open request is ignored, so no menu opens.
        NetworkHandler.sendToServer(new PacketOpenCardSwapChest());
        game.tick(1);
        assertNull(game.player.containerMenu);

        BingoGameData data = BingoGameData.get(game.server);
        assertTrue(CardSwapManager.startPrep(game.server, data));
        NetworkHandler.sendToServer(new PacketOpenCardSwapChest());
        game.tick(1);
        CardSwapBuilderMenu menu = assertInstanceOf(CardSwapBuilderMenu.class, game.player.containerMenu);
        menu.getSlot(3).setByPlayer(stack("minecraft:bread", 5));
        menu.getSlot(4).setByPlayer(CardSwapManager.createQuestToken("quest.die_to_warden"));
        game.player.closeContainer();
        UUID team = TeamData.get(game.server).getTeamForPlayer(game.player.getUUID());
        // Stopping the server saves the world, including the team chests.
        game.server.stopServer();

        // The same world opened again.
        Minecraft reopened = Main.start(TestGame.GAME_DIR, "Tester");
        MinecraftServer server = reopened.getSingleplayerServer();
        var chest = CardSwapData.get(server).getChest(team);
        assertEquals("minecraft:bread", ItemLookupUtil.id(chest.getItem(3).getItem()));
        assertEquals(5, chest.getItem(3).getCount());
        assertEquals("quest.die_to_warden", CardSwapManager.questTokenQuestId(chest.getItem(4)));
        // A token's hover name is its quest's display name, and it survives the reload.
        assertEquals("Die to a Warden", chest.getItem(4).getHoverName().getString());
        server.stopServer();
    }

    @Test
    void finalizePrepGivesNoTeamItsOwnBuildAndPlayStartsOnTheReceivedCard() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        ServerPlayer carol = game.join("Carol");
        BingoGameData data = BingoGameData.get(game.server);
        // Bob receives a card of a kit item, which his own kit does not complete.
        data.starterKitMode = 1;
        assertTrue(CardSwapManager.startPrep(game.server, data));
        TeamData teams = TeamData.get(game.server);
        // Each player's team gets one item in chest slot 0. Bob's team builds bread; the other two
        // teams build the kit tools.
        List<String> items = List.of("minecraft:stone_pickaxe", "minecraft:bread", "minecraft:stone_axe");
        List<ServerPlayer> players = List.of(game.player, bob, carol);
        for (int i = 0; i < 3; i++) {
            UUID team = teams.getTeamForPlayer(players.get(i).getUUID());
            CardSwapData.get(game.server).getChest(team).setItem(0, stack(items.get(i), 1));
        }

        CardSwapManager.finalizePrep(game.server, data);
        assertFalse(data.cardSwapPrepActive);
        for (int i = 0; i < 3; i++) {
            UUID team = teams.getTeamForPlayer(players.get(i).getUUID());
            // No team's source is itself, so no team plays its own build.
            assertNotEquals(team, data.cardSwapSourceTeamByTarget.get(team));
            // The first slot of each active card is never the team's own item.
            assertNotEquals(items.get(i), idAt(data.getActiveCardForTeam(team), 0, 0));
        }
        // The regex accepts any word for the team name, since the swap assignment is not fixed.
        assertTrue(TestGame.chat(bob).stream().anyMatch(line -> line.matches("\\[Bingo\\] Your team received Team \\w+'s card\\.")));

        // Everyone waits in the waiting room through the regeneration; then play starts in the play
        // world on each team's received card.
        game.tick(6);
        assertTrue(CardSwapWaitingRoomManager.containsAllPlayers(game.server));
        // Prep is over for the clients too: the inventory's prep buttons are gone.
        assertFalse(ClientGameState.cardSwapPrepActive);
        // Six more ticks, twelve in all, take players into the shared play overworld.
        game.tick(6);
        assertEquals(SeparateDimensionManager.overworldFor(game.server, data, carol), carol.level());
        assertEquals("generated/current/shared/overworld", carol.level().dimension().identifier().getPath());
        assertTrue(data.active);
        assertTrue(data.gameStartTick > 0);
        UUID bobTeam = teams.getTeamForPlayer(bob.getUUID());
        String onBobsCard = idAt(data.getActiveCardForTeam(bobTeam), 0, 0);
        // The card the client last received matches the server's active card for Bob's team.
        assertEquals(onBobsCard, idAt(lastCard(bob), 0, 0));
        game.tick(20);
        assertTrue(data.markCompleted(bob.getUUID(), onBobsCard));
        // Bread was Bob's own build, so it is not on the card he received and cannot be completed.
        assertFalse(data.markCompleted(bob.getUUID(), items.get(1)));
    }

    @Test
    void aStoppedCardSwapGameLeavesNoPlayPendingForTheNextStart() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        assertTrue(CardSwapManager.startPrep(game.server, data));
        // Finalizing right away skips the prep timer.
        CardSwapManager.finalizePrep(game.server, data);
        // Twelve ticks cover the waiting room and the move to play, as in the finalize test.
        game.tick(12);
        assertTrue(data.active);
        data.stopGame();

        // The online match asks for a 3x3 LINE game, so a Card Swap setting carried over from the
        // stopped game would show as the wrong win condition.
        NetworkHandler.sendToServer(new PacketStartOnlineMatch("m-7", "{\"matchSeed\":7,\"win\":\"LINE\",\"cardSize\":3,"
                + "\"draftEnabled\":false,\"rerollsEnabled\":false,\"playerCount\":1}"));
        game.waitUntil(() -> data.active);
        assertEquals(WinCondition.LINE, data.winCondition);
        // The pending online-start flag is cleared once the match is active.
        assertFalse(data.pendingOnlineMatchStart);
        data.stopGame();
        // After stopping, neither a game nor a pending start remains.
        assertFalse(data.isRunningOrPending());
    }

    @Test
    void questTokensArriveDuringPrepAndADeathQuestsTokenOnlyAfterRespawn() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        assertTrue(CardSwapManager.startPrep(game.server, data));
        // Items only (the default composition): a quest gives no token.
        QuestTracker.complete(game.player, "quest.open_trial_vault");
        assertTrue(game.player.getInventory().isEmpty());
        data.composition = CardComposition.HYBRID_CATEGORY;

        // This quest gives no token even under the hybrid composition.
        QuestTracker.complete(game.player, "quest.kill_an_opponent");
        assertTrue(game.player.getInventory().isEmpty());
        QuestTracker.complete(game.player, "quest.open_trial_vault");
        // The first token lands in the first inventory slot.
        assertEquals("quest.open_trial_vault", CardSwapManager.questTokenQuestId(game.player.getInventory().getItem(0)));

        QuestTracker.complete(game.player, "quest.die_to_warden");
        game.tick(2);
        // Two ticks after the death quest, slot 1 is still empty because the token waits for the
        // respawn.
        assertTrue(game.player.getInventory().getItem(1).isEmpty());
        game.player.setHealth(0);
        // Setting health to 0 and then respawning through the player list reproduces a death.
        game.server.getPlayerList().respawn(game.player, false, Entity.RemovalReason.KILLED);
        game.tick(2);
        ItemStack token = game.player.getInventory().getItem(1);
        assertEquals("quest.die_to_warden", CardSwapManager.questTokenQuestId(token));
        assertTrue(game.chat().contains("[Bingo] Unlocked physical card-swap quest token: Die to a Warden"));
        // No slot is completed during prep.
        assertTrue(data.getTeamProgressForDisplay(TeamData.get(game.server).getTeamForPlayer(game.player.getUUID())).isEmpty());

        // The token goes on the card as its quest.
        UUID team = TeamData.get(game.server).getTeamForPlayer(game.player.getUUID());
        CardSwapData.get(game.server).getChest(team).setItem(0, token);
        // Rebuilding the preview directly shows the token at once, instead of waiting for the
        // once-a-second rebuild.
        CardSwapManager.updatePreviewCardForTeam(game.server, team);
        game.tick(1);
        assertEquals("quest.die_to_warden", idAt(ClientCardData.getCard(), 0, 0));
    }

    @Test
    void prepEndsAtTheTimerAndASingleplayerPlaysItsOwnBuild() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        // One minute is 1200 ticks, which the tick call below covers.
        data.cardSwapPrepMinutes = 1;
        // With stack counting on, the 7 breads in slot 0 require a count of 7 instead of 1.
        data.cardSwapCountStacksEnabled = true;
        assertTrue(CardSwapManager.startPrep(game.server, data));
        UUID team = TeamData.get(game.server).getTeamForPlayer(game.player.getUUID());
        CardSwapData.get(game.server).getChest(team).setItem(0, stack("minecraft:bread", 7));

        game.tick(1200);
        assertFalse(data.cardSwapPrepActive);
        assertTrue(game.chat().contains("[Bingo] Singleplayer Card Swap testing: read 1 slot(s) from your builder."));
        // With one team, the only team is its own source.
        assertEquals(Map.of(team, team), data.cardSwapSourceTeamByTarget);
        // Twelve ticks take the player through the waiting room into play.
        game.tick(12);
        assertTrue(data.active);
        assertEquals(7, ClientCardData.getCard().getSlot(0, 0).getRequiredCount());
    }
}
