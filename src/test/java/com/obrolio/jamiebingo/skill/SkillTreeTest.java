/*
 * Drives Skill Tree matches through the server-side BingoGameData purchase and action calls, the
 * packets a client sends, and the client screens and state that answer them. Each test starts a
 * match on a FULL card, so completing cells never ends it early, then completes cells to earn one
 * skill point each before buying nodes. Tests tick the game after each packet or completion so the
 * server handles it and the client catches up. The later tests check prerequisites, repeatable and
 * one-time nodes, targeted card actions, effects on teammates versus opponents, saving, and what
 * survives stopGame and a new startGame.
 */
package com.obrolio.jamiebingo.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.jamiebingo.JamieBingo;
import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.ResolvedSlot;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.ClientCardData;
import com.obrolio.jamiebingo.client.ClientSkillTreeActionState;
import com.obrolio.jamiebingo.client.ClientSkillTreeState;
import com.obrolio.jamiebingo.client.ClientTeamScoreData;
import com.obrolio.jamiebingo.client.screen.SkillTreeActionScreen;
import com.obrolio.jamiebingo.client.screen.SkillTreeScreen;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketOpenSkillTree;
import com.obrolio.jamiebingo.network.packet.PacketPurchaseSkillTreeNode;
import com.obrolio.jamiebingo.network.packet.PacketUseSkillTreeAction;
import com.obrolio.jamiebingo.util.ItemLookupUtil;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;
import com.obrolio.jamiebingo.world.WorldRegenerationManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

class SkillTreeTest {

    /** A Skill Tree match on a FULL card (no early line win), in play. */
    private static BingoGameData startMatch(TestGame game) {
        BingoGameData data = BingoGameData.get(game.server);
        // Mode and win condition are set before play() so the match starts with them.
        data.skillTreeModeEnabled = true;
        data.winCondition = WinCondition.FULL;
        game.play();
        game.tick(2);
        return data;
    }

    /** Completes the card cells (index = y * size + x) for the local player: one skill point each. */
    private static void complete(TestGame game, BingoGameData data, int... cells) {
        // Converts each flat index to x = cell % size and y = cell / size; on a 5-wide card cell 6
        // is (1, 1) and cell 12 is (2, 2). markCompleted must return true for each one, so passing
        // an already completed cell fails the test.
        int size = data.currentCard.getSize();
        for (int cell : cells) {
            assertTrue(data.markCompleted(game.player.getUUID(), data.currentCard.getSlot(cell % size, cell / size).getId()));
        }
        // One pair of ticks after all completions lets the server act on them before the test
        // reads points or opens screens.
        game.tick(2);
    }

    private static UUID team(TestGame game) {
        return TeamData.get(game.server).getTeamForPlayer(game.player.getUUID());
    }

    @Test
    void skillTreeItemOpensTheTreeOnlyInASkillTreeMatch() {
        TestGame game = new TestGame();
        // Before any match, using the item only posts a chat refusal.
        JamieBingo.SKILL_TREE.get().use(game.player.level(), game.player, InteractionHand.MAIN_HAND);
        assertTrue(TestGame.chat(game.player).contains("Skill Tree is only available during active Skill Tree matches."));

        BingoGameData data = startMatch(game);
        // Cells 0 and 6 give two points, which the opened tree then reports.
        complete(game, data, 0, 6);
        JamieBingo.SKILL_TREE.get().use(game.player.level(), game.player, InteractionHand.MAIN_HAND);
        game.tick(2);

        assertInstanceOf(SkillTreeScreen.class, game.minecraft.gui.screen());
        assertEquals(2, ClientSkillTreeState.availablePoints());
    }

    @Test
    void holdingANodeBuysItAndRefreshesTeammates() throws InterruptedException {
        TestGame game = new TestGame();
        ServerPlayer mate = game.join("Mate");
        BingoGameData data = startMatch(game);
        // The mate joins the local player's team, so his purchases reach the mate as tree
        // refreshes.
        TeamData.get(game.server).movePlayerToTeam(mate.getUUID(), team(game));
        complete(game, data, 0, 6);
        JamieBingo.SKILL_TREE.get().use(game.player.level(), game.player, InteractionHand.MAIN_HAND);
        game.tick(2);

        // A node whose parent is missing, and one costing more than the 2 points, are refused.
        NetworkHandler.sendToServer(new PacketPurchaseSkillTreeNode("average_starter_kit"));
        NetworkHandler.sendToServer(new PacketPurchaseSkillTreeNode("team_chest"));
        game.tick(2);
        // Empty counts and no refresh packet for the mate show that both refused purchases changed
        // nothing.
        assertEquals(Map.of(), data.getSkillTreePurchaseCounts(team(game)));
        assertTrue(TestGame.received(mate, PacketOpenSkillTree.class).isEmpty());

        // Hold the left button on "Minimal starter kit" (tree 0,0: the first view puts it at 427,120, zoom 0.9).
        game.minecraft.pressMouse(470, 165, 0);
        // The 900 ms real-time sleep between the press and the next frame extracted at the same
        // point is what makes the button count as held long enough to buy.
        Thread.sleep(900);
        game.minecraft.extractFrame(470, 165);
        game.tick(2);

        assertEquals(1, ClientSkillTreeState.purchaseCount("minimal_starter_kit"));
        // Points fall from 2 to 1, so this node costs one point; the standings, the mate's single
        // refresh packet and the challenge-complete toast sound all reflect the one purchase.
        assertEquals(1, ClientSkillTreeState.availablePoints());
        assertEquals(1, ClientTeamScoreData.getTeamsSorted().stream().filter(t -> t.teamId.equals(team(game)))
                .findFirst().orElseThrow().availableSkillPoints, "the standings show the points left");
        assertEquals(1, TestGame.received(mate, PacketOpenSkillTree.class).size());
        assertTrue(game.minecraft.player.playedSounds().stream().anyMatch(s -> s.sound() == SoundEvents.UI_TOAST_CHALLENGE_COMPLETE));
    }

    @Test
    void rerollActionReplacesThePickedSlotAndCloses() {
        TestGame game = new TestGame();
        BingoGameData data = startMatch(game);
        // Cells 6 and 12 are (1, 1) and (2, 2), which leaves (0, 0) open for the reroll.
        complete(game, data, 6, 12);
        String before = data.currentCard.getSlot(0, 0).getId();

        // Not bought yet: refused.
        NetworkHandler.sendToServer(new PacketUseSkillTreeAction("reroll_1", -1, 0, 0));
        game.tick(2);
        // Sent before the node is bought, the action leaves slot (0, 0) unchanged.
        assertEquals(before, data.currentCard.getSlot(0, 0).getId());

        NetworkHandler.sendToServer(new PacketPurchaseSkillTreeNode("reroll_1"));
        game.tick(2);
        // Buying a targeted action node opens the pick screen instead of acting at once.
        assertInstanceOf(SkillTreeActionScreen.class, game.minecraft.gui.screen());

        // 5x5 card at 854x480: 52 px cells from 297,72. Cell (1,1) is completed: refused.
        String completed = data.currentCard.getSlot(1, 1).getId();
        // With 52 px cells from 297,72, x 375 falls in column (375 - 297) / 52 = 1 and y 150 in
        // row (150 - 72) / 52 = 1, which is completed cell 6, so the pick is refused and the
        // screen stays open.
        game.minecraft.click(375, 150, 0);
        game.tick(2);
        assertEquals(completed, data.currentCard.getSlot(1, 1).getId());
        assertInstanceOf(SkillTreeActionScreen.class, game.minecraft.gui.screen());

        // 323,98 is column (323 - 297) / 52 = 0 and row (98 - 72) / 52 = 0, the open slot (0, 0).
        game.minecraft.click(323, 98, 0);
        game.tick(2);
        // Read from the team's active card, where the reroll lands; the client card must show the
        // same id, and both the pick screen and the action state must close.
        String after = data.getActiveCardForTeam(team(game)).getSlot(0, 0).getId();
        assertNotEquals(before, after);
        assertEquals(after, ClientCardData.getCard().getSlot(0, 0).getId());
        assertNull(game.minecraft.gui.screen());
        assertFalse(ClientSkillTreeActionState.isActive());
    }

    @Test
    void nodeRulesEffectsAndMatchLifetime() {
        TestGame game = new TestGame();
        BingoGameData data = startMatch(game);
        UUID id = game.player.getUUID();
        // Cells 0 to 18, plus cell 19 later, fund every purchase up to the draft, after which no
        // points are left.
        complete(game, data, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18);

        // Repeatable: each purchase flips hostile mobs.
        assertTrue(data.purchaseSkillTreeNode(game.server, id, "toggle_hostile_mobs"));
        assertFalse(data.hostileMobsEnabled);
        assertTrue(data.purchaseSkillTreeNode(game.server, id, "toggle_hostile_mobs"));
        assertTrue(data.hostileMobsEnabled);

        // Hide goals needs both parents; then completions no longer name the goal.
        assertTrue(data.purchaseSkillTreeNode(game.server, id, "disable_hunger"));
        // Refused while only one of its two parents is owned.
        assertFalse(data.purchaseSkillTreeNode(game.server, id, "hide_goals"));
        assertTrue(data.purchaseSkillTreeNode(game.server, id, "keep_inventory"));
        assertTrue(data.purchaseSkillTreeNode(game.server, id, "hide_goals"));
        // hide_goals is one-time, so a second purchase is refused.
        assertFalse(data.purchaseSkillTreeNode(game.server, id, "hide_goals"));
        complete(game, data, 19);
        // With goals hidden, the completion line ends with the player's name and "completed a
        // goal!" instead of naming the goal.
        assertTrue(TestGame.chat(game.player).stream().anyMatch(line -> line.endsWith("Tester completed a goal!")));

        // Draft: the chosen choice goes into the slot, once.
        assertTrue(data.purchaseSkillTreeNode(game.server, id, "reroll_1"));
        assertTrue(data.purchaseSkillTreeNode(game.server, id, "draft_1"));
        // Choices are prepared for the buyer first; choice index 1 applied at (4, 4) puts
        // choices.get(1) into that slot of the team's active card, and a second apply is refused.
        List<ResolvedSlot> choices = data.prepareSkillTreeTargetChoices(game.server, id, "draft_1");
        assertTrue(data.applySkillTreeTargetedAction(game.server, id, "draft_1", 1, 4, 4));
        assertEquals(choices.get(1).id, data.getActiveCardForTeam(team(game)).getSlot(4, 4).getId());
        assertFalse(data.applySkillTreeTargetedAction(game.server, id, "draft_1", 0, 3, 4));
        assertEquals(0, data.getSkillTreeAvailablePoints(game.server, team(game)));
        // Two more completed cells fund a third toggle, which turns hostile mobs off again and
        // brings its count to 3.
        complete(game, data, 20, 21);
        assertTrue(data.purchaseSkillTreeNode(game.server, id, "toggle_hostile_mobs"));
        assertFalse(data.hostileMobsEnabled);

        Map<String, Integer> counts = data.getSkillTreePurchaseCounts(team(game));
        assertEquals(3, counts.get("toggle_hostile_mobs"));
        // Saving into a CompoundTag and loading a new BingoGameData must keep the per-team counts.
        assertEquals(counts, BingoGameData.load(data.save(new CompoundTag())).getSkillTreePurchaseCounts(team(game)));

        int points = data.getSkillTreeAvailablePoints(game.server, team(game));
        // The second stopGame must change nothing: hostile mobs are back on because the toggle was
        // match-only, and the points left stay as they were.
        data.stopGame();
        data.stopGame();
        assertTrue(data.hostileMobsEnabled, "the bought toggle lasted for its match only");
        assertEquals(points, data.getSkillTreeAvailablePoints(game.server, team(game)), "the final standings keep what was spent");
        // A new start clears the purchase counts and keeps hostile mobs on.
        assertTrue(data.startGame(game.server));
        assertEquals(Map.of(), data.getSkillTreePurchaseCounts(team(game)));
        assertTrue(data.hostileMobsEnabled);
    }

    @Test
    void nodesActOnTheBuyersTeamOrItsOpponents() {
        TestGame game = new TestGame();
        ServerPlayer mate = game.join("Mate");
        ServerPlayer rival = game.join("Rival");
        // The play world: a generated level (flat ground), where the regeneration's end puts players.
        WorldRegenerationManager.queueRegeneration(game.server, "start_game");
        game.tick(12);
        ServerLevel world = SeparateDimensionManager.overworldFor(game.server, BingoGameData.get(game.server), game.player);
        game.player.teleportTo(world, 0.5, 64.0, 0.5, java.util.Set.of(), 0.0F, 0.0F, false);
        BingoGameData data = startMatch(game);
        TeamData.get(game.server).movePlayerToTeam(mate.getUUID(), team(game));
        // The rival keeps his own team and serves as the opponent.
        UUID rivals = TeamData.get(game.server).getTeamForPlayer(rival.getUUID());
        // Seven completed cells give seven points.
        complete(game, data, 0, 1, 2, 3, 5, 6, 7);

        NetworkHandler.sendToServer(new PacketPurchaseSkillTreeNode("minimal_starter_kit"));
        game.tick(2);
        var pickaxe = ItemLookupUtil.stack("minecraft:stone_pickaxe");
        // The kit reaches the buyer and the teammate, not the rival.
        assertTrue(game.player.getInventory().contains(pickaxe) && mate.getInventory().contains(pickaxe));
        assertFalse(rival.getInventory().contains(pickaxe));
        // Death empties the mate's inventory; the respawn through the player list must give the
        // kit back.
        mate.die(new DamageSource("fall", null, null));
        assertFalse(mate.getInventory().contains(pickaxe));
        game.server.getPlayerList().respawn(mate, false, Entity.RemovalReason.KILLED);
        assertTrue(mate.getInventory().contains(pickaxe), "the kit is permanent");

        // Reroll: the picked slot changes on the team's card only.
        String before = data.currentCard.getSlot(4, 4).getId();
        // Purchase and use are sent back to back and handled within the same two ticks.
        NetworkHandler.sendToServer(new PacketPurchaseSkillTreeNode("reroll_1"));
        NetworkHandler.sendToServer(new PacketUseSkillTreeAction("reroll_1", -1, 4, 4));
        game.tick(2);
        // Only the team's (4, 4) changes, the rival's keeps its id, and the client card shows the
        // team's new id.
        assertNotEquals(before, data.getActiveCardForTeam(team(game)).getSlot(4, 4).getId());
        assertEquals(before, data.getActiveCardForTeam(rivals).getSlot(4, 4).getId());
        assertEquals(data.getActiveCardForTeam(team(game)).getSlot(4, 4).getId(), ClientCardData.getCard().getSlot(4, 4).getId());

        // Anti shuffle: the opponents' unclaimed slots are rerolled, the team's card stays.
        List<String> own = TestGame.ids(data.getActiveCardForTeam(team(game)));
        List<String> theirs = TestGame.ids(data.getActiveCardForTeam(rivals));
        NetworkHandler.sendToServer(new PacketPurchaseSkillTreeNode("anti_shuffle_1"));
        game.tick(2);
        // The team's own ids stay the same while the rivals' list changes.
        assertEquals(own, TestGame.ids(data.getActiveCardForTeam(team(game))));
        assertNotEquals(theirs, TestGame.ids(data.getActiveCardForTeam(rivals)));

        // RTP: once targets are preloaded, the buyer lands on one, on the ground of the play world.
        game.tick(240);
        NetworkHandler.sendToServer(new PacketPurchaseSkillTreeNode("rtp"));
        game.tick(2);
        assertEquals(world, game.player.level());
        assertEquals(64.0, game.player.getY());
        // The player stays in the play world at Y 64, and since Y equals the origin's, distSqr of
        // at least 100 * 100 = 10000 means at least 100 blocks sideways.
        assertTrue(game.player.blockPosition().distSqr(new net.minecraft.core.BlockPos(0, 64, 0)) >= 100 * 100);
    }
}
