/*
 * Tests for the UNIQUE win condition, where each team scores a goal only the first time that team
 * claims it. startUniqueGame writes the win condition and the rarity flag into the server's
 * BingoGameData and then starts through TestGame.play. The tests call
 * UniqueModeManager.tryAwardItem and tryAwardQuest directly. They read the results back from
 * TeamScoreData, from each player's chat, from the team-sound and score-sync packets the players
 * received, and from a BingoGameData saved to NBT and loaded again.
 */
package com.obrolio.jamiebingo.unique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.data.TeamScoreData;
import com.obrolio.jamiebingo.network.PacketPlayTeamSound;
import com.obrolio.jamiebingo.network.PacketSyncTeamScores;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class UniqueModeTest {
    /** Starts a UNIQUE game on the test world; each online player has a team of their own. */
    static BingoGameData startUniqueGame(TestGame game, boolean rarityPoints) {
        // The settings are written before play() so that the game it starts runs under them; the
        // same data object is what play() returns.
        BingoGameData data = BingoGameData.get(game.server);
        data.winCondition = WinCondition.UNIQUE;
        data.uniqueRarityIntegrationEnabled = rarityPoints;
        return game.play();
    }

    @Test
    void firstDiscoveryScoresOncePerTeamWithSoundChatAndScores() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = startUniqueGame(game, true);
        TeamData teams = TeamData.get(game.server);
        UUID testerTeam = teams.getTeamForPlayer(game.player.getUUID());
        UUID bobTeam = teams.getTeamForPlayer(bob.getUUID());
        TeamScoreData scores = TeamScoreData.get(game.server);

        assertTrue(UniqueModeManager.tryAwardItem(game.player, "minecraft:diamond", ItemStack.EMPTY));
        // With rarity points on, a diamond is worth 3 here, matching the "+3 points" in the chat
        // line checked next.
        assertEquals(3, scores.getTeamScore(testerTeam));
        // Bob is on another team yet still sees the discovery announcement, so the chat line goes
        // beyond the discoverer's team.
        assertTrue(TestGame.chat(bob).stream().anyMatch(line -> line.endsWith("Tester discovered Diamond (+3 points)")));
        // The discoverer's client gets two team-sound packets while Bob gets none, so the sound
        // stays within the scoring team.
        assertEquals(2, TestGame.received(game.player, PacketPlayTeamSound.class).size());
        assertEquals(0, TestGame.received(bob, PacketPlayTeamSound.class).size());
        // The last score sync Bob received must already carry the tester team's new total of 3.
        assertEquals(3, TestGame.received(bob, PacketSyncTeamScores.class).getLast().teams().stream()
                .filter(team -> team.teamId.equals(testerTeam)).findFirst().orElseThrow().totalScore);

        // A second claim of the same item by the same team is refused and leaves the score at 3.
        // Bob's team can still claim it, so claims are kept per team, not once per game.
        assertFalse(UniqueModeManager.tryAwardItem(game.player, "minecraft:diamond", ItemStack.EMPTY));
        assertEquals(3, scores.getTeamScore(testerTeam));
        assertTrue(UniqueModeManager.tryAwardItem(bob, "minecraft:diamond", ItemStack.EMPTY));
        assertEquals(3, scores.getTeamScore(bobTeam));

        // The claims survive a save and load.
        BingoGameData loaded = BingoGameData.load(data.save(new CompoundTag()));
        // The whole claim history for a team, not only the set of claimed ids, must come back
        // equal after the NBT round trip.
        assertEquals(data.getUniqueClaimHistoryForTeam(testerTeam), loaded.getUniqueClaimHistoryForTeam(testerTeam));
        assertTrue(loaded.getUniqueClaimsForTeam(bobTeam).contains("minecraft:diamond"));
    }

    @Test
    void claimsAreRefusedOutsideARunningUniqueGameAndForIneligibleGoals() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        data.winCondition = WinCondition.UNIQUE;
        // UNIQUE is set but no game has started, so the claim is refused.
        assertFalse(UniqueModeManager.tryAwardItem(game.player, "minecraft:diamond", ItemStack.EMPTY), "no game");

        // A 5 second start delay leaves the game in its countdown after play(), and claims are
        // refused until forceSkipStartCountdown ends it.
        data.bingoStartDelaySeconds = 5;
        game.play();
        assertFalse(UniqueModeManager.tryAwardItem(game.player, "minecraft:diamond", ItemStack.EMPTY), "countdown");
        data.forceSkipStartCountdown(game.server);

        // An id that names no item is not an eligible goal.
        assertFalse(UniqueModeManager.tryAwardItem(game.player, "minecraft:no_such_item", ItemStack.EMPTY));
        // Under the default composition this quest is refused. Switching the composition to
        // HYBRID_CATEGORY on the running game makes it claimable without a restart.
        assertFalse(UniqueModeManager.tryAwardQuest(game.player, "quest.copy_a_map_at_a_cartography_table"), "classic-only card");
        data.composition = CardComposition.HYBRID_CATEGORY;
        assertTrue(UniqueModeManager.tryAwardQuest(game.player, "quest.copy_a_map_at_a_cartography_table"));

        // Without rarity integration every goal is worth one point; hidden details hide the goal.
        data.hideGoalDetailsInChat = true;
        assertTrue(UniqueModeManager.tryAwardItem(game.player, "minecraft:diamond", ItemStack.EMPTY));
        UUID team = TeamData.get(game.server).getTeamForPlayer(game.player.getUUID());
        // With rarity off, the quest and the diamond score 1 point each, so the team has 2.
        assertEquals(2, TeamScoreData.get(game.server).getTeamScore(team));
        // With hideGoalDetailsInChat on, the announcement names neither the goal nor the points.
        assertTrue(TestGame.chat(game.player).getLast().endsWith("Tester found a new unique goal."));
    }
}
