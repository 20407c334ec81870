/*
 * Exercises the bingo game's server state end to end through TestGame. Each test builds a fresh
 * TestGame, starts a game on a four-item card and then drives it in one of two ways: by sending
 * packets through NetworkHandler, or by calling BingoGameData methods directly. After a packet,
 * game.tick advances the server so that the queued handler runs before any assertion. Results are
 * read from two places: server-side data (TeamData, TeamScoreData, BingoGameData looked up from
 * game.server), and client-side statics such as ClientGameState and ClientProgressData, which show
 * what reached the client.
 */
package com.obrolio.jamiebingo.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.ClientGameState;
import com.obrolio.jamiebingo.client.ClientProgressData;
import com.obrolio.jamiebingo.client.screen.BingoControllerScreen;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketCreativeCompleteSlot;
import com.obrolio.jamiebingo.network.packet.PacketCustomQuestPacks;
import com.obrolio.jamiebingo.network.packet.PacketSetCustomQuestMode;
import com.obrolio.jamiebingo.network.packet.PacketTestCustomQuests;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPack;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPackStore;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec;
import com.obrolio.jamiebingo.util.ItemLookupUtil;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;
import com.obrolio.jamiebingo.world.WorldRegenerationManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import org.junit.jupiter.api.Test;

class GameStateTest {
    /**
     * Custom quest shared by the pack tests. The assertions look for its id "quest.custom.hop" and
     * its title "Hop" after the pack has been saved, registered in QuestDatabase and sent to the
     * players.
     */
    private static final CustomQuestSpec JUMP = new CustomQuestSpec("quest.custom.hop", "Hop", "", "common", "custom",
            CustomQuestSpec.Action.JUMP, "", 2, List.of());

    @Test
    void creativePlayerCompletesASlotThroughThePacket() {
        TestGame game = new TestGame();
        // The four ids fill a two-by-two card in reading order: dirt and stone form the first row,
        // dirt and bread the first column, and apple sits at slot (1, 1), as the save/load test
        // checks.
        BingoGameData data = game.startGame(WinCondition.FULL, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        UUID team = TeamData.get(game.server).getTeamForPlayer(game.player.getUUID());

        // The player is still in survival here, so the server must drop this request. One tick is
        // enough for the queued handler to run before the assertion.
        NetworkHandler.sendToServer(new PacketCreativeCompleteSlot("minecraft:dirt"));
        game.tick(1);
        assertFalse(data.getTeamProgressForDisplay(team).contains("minecraft:dirt"), "survival players may not complete by packet");

        game.player.setGameMode(GameType.CREATIVE);
        NetworkHandler.sendToServer(new PacketCreativeCompleteSlot("minecraft:dirt"));
        // Diamond is not on the card, so of these two requests only the dirt one may complete a
        // slot; the expected progress list holds dirt alone.
        NetworkHandler.sendToServer(new PacketCreativeCompleteSlot("minecraft:diamond"));
        game.tick(2);

        assertEquals(List.of("minecraft:dirt"), List.copyOf(data.getTeamProgressForDisplay(team)));
        assertTrue(ClientProgressData.isCompleted("minecraft:dirt"));
        assertTrue(game.chat().stream().anyMatch(line -> line.contains("Tester completed Dirt")), game.chat().toString());
        // One completed slot is expected to give the team a score of exactly 1.
        assertEquals(1, TeamScoreData.get(game.server).getTeamScore(team));
    }

    @Test
    void inHangmanTheFirstCreativeClickOnlyRevealsTheGoal() {
        TestGame game = new TestGame();
        BingoGameData data = game.startGame(WinCondition.HANGMAN, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        UUID team = TeamData.get(game.server).getTeamForPlayer(game.player.getUUID());
        game.player.setGameMode(GameType.CREATIVE);

        // Under HANGMAN the first creative completion of a slot only sets hangmanSlotRevealed and
        // leaves progress empty; the same request a second time completes it.
        NetworkHandler.sendToServer(new PacketCreativeCompleteSlot("minecraft:stone"));
        game.tick(2);
        assertTrue(data.hangmanSlotRevealed);
        assertTrue(data.getTeamProgressForDisplay(team).isEmpty());

        NetworkHandler.sendToServer(new PacketCreativeCompleteSlot("minecraft:stone"));
        game.tick(2);
        assertEquals(List.of("minecraft:stone"), List.copyOf(data.getTeamProgressForDisplay(team)));
    }

    @Test
    void lineWinsOnTheFirstLineWhileFullNeedsTheWholeCard() {
        TestGame game = new TestGame();
        BingoGameData data = game.startGame(WinCondition.FULL, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        UUID id = game.player.getUUID();
        // markCompleted acts at once, without ticks. Dirt and stone together make the first row,
        // which must not end a FULL game.
        data.markCompleted(id, "minecraft:dirt");
        data.markCompleted(id, "minecraft:stone");
        assertTrue(data.isActive(), "a full row does not win FULL");
        assertFalse(data.pregameBoxActive, "the pregame box is off while the game is played");
        data.markCompleted(id, "minecraft:bread");
        data.markCompleted(id, "minecraft:apple");
        assertFalse(data.isActive());
        assertTrue(data.pregameBoxActive, "after the game the lobby is the pregame box again");
        UUID team = TeamData.get(game.server).getTeamForPlayer(id);
        // Dirt is put into the team chest so that the next startGame can be checked to clear it.
        TeamChestData.get(game.server).getChest(team).setItem(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIRT));

        data = game.startGame(WinCondition.LINE, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        assertTrue(TeamChestData.get(game.server).getChest(team).isEmpty(), "a new game starts with empty team chests");
        data.markCompleted(id, "minecraft:dirt");
        assertTrue(data.isActive());
        // Dirt and bread form the first column, so this second mark ends the LINE game.
        data.markCompleted(id, "minecraft:bread");
        assertFalse(data.isActive(), "the first column wins LINE");
    }

    @Test
    void theHudTimerCountsTheStartCountdownDownAndThenThePlayTimeUp() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        // The three-second start delay must be set before startGame reads it. Resetting it to 0
        // afterwards does not stop the countdown already running.
        data.bingoStartDelaySeconds = 3;
        game.startGame(WinCondition.FULL, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        data.bingoStartDelaySeconds = 0;
        game.tick(20);
        assertTrue(data.startCountdownActive);
        // At 20 ticks a second, 20 ticks take one second off the three-second countdown, which
        // leaves 2.
        assertEquals(2, ClientGameState.timerSeconds);

        game.tick(80);
        assertFalse(data.startCountdownActive);
        assertTrue(ClientGameState.timerVisible);
        // After 100 ticks in all (5 s), 3 s went to the countdown and the timer has counted 2 s of
        // play upward.
        assertEquals(2, ClientGameState.timerSeconds);
    }

    @Test
    void gameStateSurvivesASaveAndLoad() {
        TestGame game = new TestGame();
        BingoGameData data = game.startGame(WinCondition.FULL, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        data.markCompleted(game.player.getUUID(), "minecraft:stone");
        data.setDefaultBanUnbanned("quest.kill_an_opponent", true);
        UUID team = TeamData.get(game.server).getTeamForPlayer(game.player.getUUID());

        // Round trip: the state is written into an empty CompoundTag and read back into a new
        // instance. The card, the progress, the win condition and the default-ban flag must all
        // survive it.
        BingoGameData loaded = BingoGameData.load(data.save(new net.minecraft.nbt.CompoundTag()));

        assertTrue(loaded.isActive());
        assertEquals(WinCondition.FULL, loaded.winCondition);
        BingoCard card = loaded.getCurrentCard();
        assertEquals("minecraft:apple", card.getSlot(1, 1).getId());
        assertEquals(List.of("minecraft:stone"), List.copyOf(loaded.getTeamProgressForDisplay(team)));
        assertTrue(loaded.isDefaultBanUnbanned("quest.kill_an_opponent"));
    }

    @Test
    void packsFromTheHostAreSavedAppliedAndSentToEveryPlayerAndAnotherPlayersAreRefused() {
        TestGame game = new TestGame();
        var other = game.join("Other");
        // These handlers are called directly with a Context for the non-host player. Using
        // server::execute as the executor queues the work, and the tick below runs it. Both
        // requests must be refused, with the two chat lines in this order.
        PacketCustomQuestPacks.handle(PacketCustomQuestPacks.of(List.of()), new CustomPayloadEvent.Context(other, game.server::execute));
        PacketTestCustomQuests.handle(new PacketTestCustomQuests("[]", List.of()), new CustomPayloadEvent.Context(other, game.server::execute));
        game.tick(1);
        assertEquals(List.of("[Bingo] Only the host or an operator can save custom quest packs.",
                "Only the host or an operator can test custom quests."), TestGame.chat(other));

        // The host's request is expected to do three things: write the pack to
        // CustomQuestPackStore, register its quest in QuestDatabase, and send a copy to every
        // player, the host included (exactly once).
        NetworkHandler.sendToServer(PacketCustomQuestPacks.of(List.of(new CustomQuestPack("Jumps", true, List.of(JUMP)))));
        game.tick(2);

        assertEquals("Hop", CustomQuestPackStore.load().getFirst().quests().getFirst().title());
        assertEquals("Hop", QuestDatabase.getQuestById("quest.custom.hop").name);
        assertEquals(1, TestGame.received(game.player, PacketCustomQuestPacks.class).size());
        assertTrue(TestGame.received(other, PacketCustomQuestPacks.class).getLast().json().contains("quest.custom.hop"));
    }

    @Test
    void testingCustomQuestsStartsAGameOnThemOrIsRefused() {
        TestGame game = new TestGame();
        String packs = CustomQuestPackStore.toJson(List.of(new CustomQuestPack("Jumps", true, List.of(JUMP))));

        // Neither listed id is a saved custom quest (one is missing, the other is an item), so the
        // test is refused and no game starts.
        NetworkHandler.sendToServer(new PacketTestCustomQuests(packs, List.of("quest.custom.missing", "minecraft:dirt")));
        game.tick(2);
        BingoGameData data = BingoGameData.get(game.server);
        assertFalse(data.isActive());
        assertTrue(game.chat().contains("Save at least one custom quest before testing."));

        NetworkHandler.sendToServer(new PacketTestCustomQuests(packs, List.of("quest.custom.hop")));
        game.tick(2);
        assertTrue(data.isActive());
        // A test game built from one custom quest has a one-slot card holding that quest and uses
        // the FULL win condition.
        assertEquals(1, data.getCurrentCard().getSize());
        assertEquals("quest.custom.hop", data.getCurrentCard().getSlot(0, 0).getId());
        assertEquals(WinCondition.FULL, data.winCondition);

        // A second request while the test game is active must be refused with the "finish the
        // current game" message.
        NetworkHandler.sendToServer(new PacketTestCustomQuests(packs, List.of("quest.custom.hop")));
        game.tick(2);
        assertTrue(game.chat().contains("Finish the current game/world generation before starting a quest test."));
    }

    @Test
    void customQuestModeReachesTheControllerScreenOnlyInThePregameBox() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        assertTrue(data.pregameBoxActive, "a joining player finds the pregame box");

        // Mode 7 is out of range. The expected stored and synced value of 2 shows it is brought
        // down to that bound.
        NetworkHandler.sendToServer(new PacketSetCustomQuestMode(7));
        game.tick(2);
        assertEquals(2, data.customQuestMode);
        assertEquals(2, BingoControllerScreen.syncedCustomQuestMode());

        data.pregameBoxActive = false;
        // With the pregame box off, the request is ignored; the screen keeps showing the previous
        // value of 2.
        NetworkHandler.sendToServer(new PacketSetCustomQuestMode(1));
        game.tick(2);
        assertEquals(2, BingoControllerScreen.syncedCustomQuestMode(), "outside the pregame box the setting is ignored");
    }

    @Test
    void gameSettingsActOnTheParticipants() {
        TestGame game = new TestGame();
        ServerPlayer rival = game.join("Rival");
        BingoGameData data = BingoGameData.get(game.server);
        data.starterKitMode = 1;
        data.hungerEnabled = false;
        data.pvpEnabled = false;
        data.hostileMobsEnabled = false;
        data.keepInventoryEnabled = true;
        // Play goes on in a generated play world.
        WorldRegenerationManager.queueRegeneration(game.server, "start_game");
        game.tick(12);
        game.startGame(WinCondition.FULL, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");

        // Play begins with the kit of the mode.
        assertTrue(rival.getInventory().contains(ItemLookupUtil.stack("minecraft:stone_pickaxe")));
        assertTrue(game.player.getInventory().contains(ItemLookupUtil.stack("minecraft:stone_axe")));

        // Hunger off: sprinting tires the player, but the food level stays.
        game.player.causeFoodExhaustion(40.0F);
        game.tick(1);
        assertEquals(20, game.player.getFoodData().getFoodLevel());

        // PvP off: the host's hit of one player on another is cancelled; hostile mobs do not spawn.
        DamageSource byRival = new DamageSource(rival, rival);
        // post returns true when a listener cancelled the event, which is how PvP-off shows here.
        assertTrue(LivingAttackEvent.BUS.post(new LivingAttackEvent(game.player, byRival, 4.0F)));
        // An armor stand built with a zombie entity type of the MONSTER category stands in the
        // hostile mob; addFreshEntity must refuse it while hostile mobs are off.
        ArmorStand zombie = new ArmorStand(EntityType.register("minecraft:zombie", MobCategory.MONSTER), game.player.level());
        assertFalse(game.player.level().addFreshEntity(zombie));
        assertFalse(game.player.level().getEntities().contains(zombie));

        // Keep inventory: nothing drops, and the inventory is back after the respawn (with no second
        // kit), in the play world.
        rival.die(new DamageSource(game.player, game.player));
        game.server.getPlayerList().respawn(rival, false, Entity.RemovalReason.KILLED);
        assertTrue(rival.level().getEntities().stream().noneMatch(ItemEntity.class::isInstance));
        // The count of 2 non-empty stacks after the respawn shows that the kept items came back
        // and that no second kit was added on top.
        assertEquals(2, rival.getInventory().getNonEquipmentItems().stream().filter(stack -> !stack.isEmpty()).count());
        assertEquals(SeparateDimensionManager.overworldFor(game.server, data, rival), rival.level());

        // Hardcore: a participant who dies is eliminated.
        data.hardcoreEnabled = true;
        game.player.die(byRival);
        assertTrue(data.isPlayerEliminated(game.player.getUUID()));
        assertTrue(game.player.isSpectator());
        assertTrue(TestGame.chat(rival).contains("[Bingo] Tester was eliminated."));
        game.server.getPlayerList().respawn(game.player, false, Entity.RemovalReason.KILLED);
        assertEquals(SeparateDimensionManager.overworldFor(game.server, data, game.player), game.player.level());

        // The game ends between a death and the respawn: the kept inventory still comes back.
        data.hardcoreEnabled = false;
        rival.die(new DamageSource(game.player, game.player));
        // Stopping the game between the death and the respawn must neither lose the kept inventory
        // nor keep the eliminated player a spectator.
        data.stopGame();
        game.server.getPlayerList().respawn(rival, false, Entity.RemovalReason.KILLED);
        assertEquals(2, rival.getInventory().getNonEquipmentItems().stream().filter(stack -> !stack.isEmpty()).count());
        assertFalse(game.player.isSpectator(), "the eliminated player plays again after the game");
    }

    @Test
    void hardcoreKnockOutsLeaveTheGameToThoseStillInItAndEndItWhenNobodyIs() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = BingoGameData.get(game.server);
        data.hardcoreEnabled = true;
        data.countdownEnabled = true;
        // One minute is 1200 ticks, so the tick(1200) below reaches the time limit.
        data.countdownMinutes = 1;
        String[] card = {"minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple"};
        game.startGame(WinCondition.LINE, card);
        // The leader is knocked out: at the time limit the team still in play wins.
        game.player.getInventory().add(ItemLookupUtil.stack("minecraft:dirt"));
        game.tick(10);
        // A lava death with no attacker eliminates the leader. The game goes on because Bob is
        // still in, and at the time limit Bob's team wins even though it has no progress.
        game.player.die(new DamageSource("lava", null, null));
        assertTrue(data.isActive());
        game.tick(1200);
        assertEquals(TeamData.get(game.server).getTeamForPlayer(bob.getUUID()), data.winningTeamId);

        data.countdownEnabled = false;
        // Countdown off: the game can end only when no one is left in it, which happens at Bob's
        // death.
        game.startGame(WinCondition.LINE, card);
        game.player.die(new DamageSource("lava", null, null));
        assertTrue(data.isActive());
        bob.die(new DamageSource("lava", null, null));
        assertFalse(data.isActive());
        assertTrue(TestGame.chat(game.player).contains("[Bingo] Every player was eliminated."));
    }

    @Test
    void aLockoutTieOnATakenCardEndsWithNoWinner() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = game.startGame(WinCondition.LOCKOUT, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        assertTrue(data.markCompleted(game.player.getUUID(), "minecraft:dirt"));
        assertTrue(data.markCompleted(game.player.getUUID(), "minecraft:stone"));
        // In LOCKOUT a slot held by another team is refused, and markCompleted returns false.
        assertFalse(data.markCompleted(bob.getUUID(), "minecraft:dirt"), "a slot another team holds is locked");
        assertTrue(data.markCompleted(bob.getUUID(), "minecraft:bread"));
        assertTrue(data.markCompleted(bob.getUUID(), "minecraft:apple"));
        // Once all four slots are taken at two each, the card is spent with no line owned by
        // either team, and the game ends without a winner.
        assertFalse(data.isActive());
        assertEquals(null, data.winningTeamId);
        assertTrue(TestGame.chat(bob).contains("[Bingo] The card is taken: no team wins."));
    }
}
