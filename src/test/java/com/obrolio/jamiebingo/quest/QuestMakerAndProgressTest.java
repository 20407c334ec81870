/*
 * Checks the custom quest maker and quest progress, from the item's screen to completion on the
 * server. startTest plays the maker's "Test Pack" path: it sends a PacketTestCustomQuests with the
 * pack JSON and the quest ids, ticks twice and asserts the game is active. The tests then act
 * through player calls, ticks or Update263Quests.slept. They read progress from the tracker, the
 * team's displayed progress, the client card data or chat. The cases cover saving a quest by
 * clicking the screen, counting breaks, visiting a managed dimension, starter kit items, code-word
 * folding, beds and kills credited through a projectile's owner.
 */
package com.obrolio.jamiebingo.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.obrolio.jamiebingo.JamieBingo;
import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.client.ClientQuestProgressData;
import com.obrolio.jamiebingo.client.screen.QuestMakerScreen;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketTestCustomQuests;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPack;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPackStore;
import com.obrolio.jamiebingo.quest.custom.CustomQuestRegistry;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec.Action;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec.CodeWord;
import com.obrolio.jamiebingo.util.ItemLookupUtil;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;
import com.obrolio.jamiebingo.world.WorldRegenerationManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class QuestMakerAndProgressTest {
    /** Starts a test game (the quest maker's "Test Pack") on the given custom quests. */
    private static BingoGameData startTest(TestGame game, CustomQuestSpec... quests) {
        // Wraps the quests in a single pack named "Test", flagged true, and sends its JSON
        // together with the list of the quests' ids.
        List<CustomQuestPack> packs = List.of(new CustomQuestPack("Test", true, List.of(quests)));
        NetworkHandler.sendToServer(new PacketTestCustomQuests(CustomQuestPackStore.toJson(packs),
                List.of(quests).stream().map(CustomQuestSpec::id).toList()));
        // Two ticks let the server handle the packet and start the game before the active flag is
        // checked.
        game.tick(2);
        BingoGameData data = BingoGameData.get(game.server);
        assertTrue(data.active);
        return data;
    }

    /**
     * Checks the tester's team progress only, so quests that credit another team need their own
     * lookup.
     */
    private static boolean completed(TestGame game, String questId) {
        UUID team = TeamData.get(game.server).getTeamForPlayer(game.player.getUUID());
        return BingoGameData.get(game.server).getTeamProgressForDisplay(team).contains(questId);
    }

    /**
     * Builds a code word with a null third field.
     */
    private static CodeWord word(String kind, String value) {
        return new CodeWord(kind, value, null);
    }

    @Test
    void questMakerItemOpensTheScreenAndASavedQuestReachesTheServerStore() {
        TestGame game = new TestGame();
        // Using the quest maker item in the main hand opens QuestMakerScreen after one tick.
        JamieBingo.QUEST_MAKER.get().use(game.player.level(), game.player, InteractionHand.MAIN_HAND);
        game.tick(1);
        assertInstanceOf(QuestMakerScreen.class, game.minecraft.gui.screen());

        game.minecraft.click(340, 70, 0);               // title
        game.minecraft.type("Break Three Stone");
        // Eight clicks on the action button cycle it from Obtain through to Break.
        for (int i = 0; i < 8; i++) game.minecraft.click(340, 165, 0); // Obtain -> ... -> Break
        game.minecraft.click(340, 214, 0);              // amount "1"
        // The key press followed by typing "3" replaces the default amount of 1 with 3.
        game.minecraft.pressKey(259);
        game.minecraft.type("3");
        game.minecraft.click(340, 345, 0);              // Add / Update Quest
        game.minecraft.click(240, 460, 0);              // Save
        game.tick(2);

        // The id is built from the title: "Break Three Stone" becomes
        // "quest.custom.break_three_stone". The target ends up as minecraft:stone although none
        // was typed.
        CustomQuestSpec saved = CustomQuestRegistry.get("quest.custom.break_three_stone");
        assertEquals(Action.BREAK, saved.action());
        assertEquals(3, saved.amount());
        assertEquals("minecraft:stone", saved.target());
        // The saved quest reaches both the registry and the packs loaded from
        // CustomQuestPackStore.
        assertTrue(CustomQuestPackStore.load().stream().flatMap(p -> p.quests().stream())
                .anyMatch(q -> q.id().equals("quest.custom.break_three_stone")));
    }

    @Test
    void breakingThreeBlocksCompletesTheCustomQuestAndTwoDoNot() {
        TestGame game = new TestGame();
        // The target is the bare "stone", yet breaking minecraft:stone counts toward it.
        CustomQuestSpec quest = new CustomQuestSpec("break_stone", "Break Stone", "", "common", "custom",
                Action.BREAK, "stone", 3, List.of());
        startTest(game, quest);
        for (int i = 0; i < 3; i++) game.player.level().setBlock(new BlockPos(i, 60, 0), Blocks.STONE.defaultBlockState(), 3);
        game.player.level().setBlock(new BlockPos(5, 60, 0), Blocks.DIRT.defaultBlockState(), 3);

        game.player.breakBlock(new BlockPos(0, 60, 0));
        // The dirt break counts for nothing, so after two stone breaks the progress is 2 and the
        // quest stays open.
        game.player.breakBlock(new BlockPos(5, 60, 0));
        game.player.breakBlock(new BlockPos(1, 60, 0));
        assertEquals(2, QuestTracker.getProgress(game.player, quest.id()));
        assertFalse(completed(game, quest.id()));
        // One tick sends the progress to the client, whose card reads 2 of 3.
        game.tick(1);
        assertEquals(2, ClientQuestProgressData.getProgress(quest.id()), "the card shows the progress");
        assertEquals(3, ClientQuestProgressData.getMax(quest.id()));

        game.player.breakBlock(new BlockPos(2, 60, 0));
        assertTrue(completed(game, quest.id()));
        // After the third break completes the quest, one tick brings a chat line holding
        // "completed" and the quest title.
        game.tick(1);
        assertTrue(game.chat().stream().anyMatch(line -> line.contains("completed") && line.contains("Break Stone")));
    }

    @Test
    void standingInThePlayNetherCompletesAVisitTheNetherQuest() {
        TestGame game = new TestGame();
        // Play happens in the managed dimensions a regeneration makes.
        WorldRegenerationManager.queueRegeneration(game.server, "start_game");
        game.tick(12);
        CustomQuestSpec quest = new CustomQuestSpec("visit_nether", "Visit the Nether", "", "common", "custom",
                Action.VISIT_DIMENSION, "minecraft:the_nether", 1, List.of());
        BingoGameData data = startTest(game, quest);
        // 45 ticks in the starting dimension leave the quest open.
        game.tick(45);
        assertFalse(completed(game, quest.id()));
        // Looks up the nether that SeparateDimensionManager keeps for this game and player.
        // Standing there for 45 ticks completes the quest.
        ServerLevel nether = SeparateDimensionManager.levelFor(game.server, data, game.player, SeparateDimensionManager.Kind.NETHER);
        game.player.teleportTo(nether, 0.5, 64.0, 0.5, Set.of(), 0.0F, 0.0F, false);
        game.tick(45);
        assertTrue(completed(game, quest.id()));
    }

    @Test
    void aStarterKitItemIsNoFindForACustomObtainQuest() {
        TestGame game = new TestGame();
        // With starter kit mode 1 set, 45 ticks alone leave the quest open. Only the pickaxe added
        // afterwards completes it.
        BingoGameData.get(game.server).starterKitMode = 1;
        CustomQuestSpec quest = new CustomQuestSpec("get_pickaxe", "Get a Stone Pickaxe", "", "common", "custom",
                Action.OBTAIN, "minecraft:stone_pickaxe", 1, List.of());
        startTest(game, quest);
        game.tick(45);
        assertFalse(completed(game, quest.id()));
        game.player.getInventory().add(ItemLookupUtil.stack("minecraft:stone_pickaxe"));
        game.tick(45);
        assertTrue(completed(game, quest.id()));
    }

    @Test
    void codeWordClausesFoldLeftToRightWithoutPrecedence() {
        TestGame game = new TestGame();
        // JUMP OR BREAK stone AND PLACE dirt reads (jump or break) and place.
        CustomQuestSpec folded = new CustomQuestSpec("folded", "Folded", "", "common", "custom", Action.JUMP, "", 1,
                CustomQuestSpec.TargetGroup.SPECIFIC, false, true,
                List.of(word("ACTION", "JUMP"), word("CONNECTOR", "OR"), word("ACTION", "BREAK"), word("TARGET", "minecraft:stone"),
                        word("CONNECTOR", "AND"), word("ACTION", "PLACE"), word("TARGET", "minecraft:dirt")),
                List.of(), null, null);
        // Two clauses joined by AND need both: 2 breaks then 1 place.
        CustomQuestSpec both = new CustomQuestSpec("both", "Both", "", "common", "custom", Action.BREAK, "", 1,
                CustomQuestSpec.TargetGroup.SPECIFIC, false, true,
                List.of(word("ACTION", "BREAK"), word("TARGET", "stone"), word("NUMBER", "2"), word("CONNECTOR", "AND"),
                        word("ACTION", "PLACE"), word("TARGET", "dirt")),
                List.of(), null, null);
        startTest(game, folded, both);

        // A jump alone satisfies the first OR but not the AND, so "folded" stays open.
        game.player.jumpFromGround();
        assertFalse(completed(game, folded.id()));
        game.player.level().setBlock(new BlockPos(0, 60, 0), Blocks.STONE.defaultBlockState(), 3);
        game.player.breakBlock(new BlockPos(0, 60, 0));
        // One stone break counts 1 toward "both", whose bare targets "stone" and "dirt" still
        // match.
        assertEquals(1, QuestTracker.getProgress(game.player, both.id()));
        game.player.placeBlock(new BlockPos(1, 60, 0), Blocks.DIRT.defaultBlockState());
        // The dirt placement closes the AND, which completes "folded". "both" reads 2, one break
        // and one place, with its second break still missing.
        assertTrue(completed(game, folded.id()));
        assertFalse(completed(game, both.id()));
        assertEquals(2, QuestTracker.getProgress(game.player, both.id()));

        game.player.level().setBlock(new BlockPos(2, 60, 0), Blocks.STONE.defaultBlockState(), 3);
        game.player.breakBlock(new BlockPos(2, 60, 0));
        // The second stone break meets the NUMBER 2 clause, and "both" completes.
        assertTrue(completed(game, both.id()));
    }

    @Test
    void sleepingInAStrawBedCompletesItsQuestAndBothBedsTheOther() {
        TestGame game = new TestGame();
        BlockPos straw = new BlockPos(3, 64, 3), white = new BlockPos(6, 64, 3);
        game.player.level().setBlock(straw, Blocks.STRAW_BED.defaultBlockState(), 3);
        game.player.level().setBlock(white, Blocks.WHITE_BED.defaultBlockState(), 3);
        Update263Quests.slept(game.player, straw);   // no game yet: nothing counts
        assertEquals(0, QuestTracker.getProgress(game.player, "quest.sleep_in_both_bed_types"));

        game.startGame(com.obrolio.jamiebingo.bingo.WinCondition.FULL, "quest.sleep_in_a_straw_bed", "quest.sleep_in_both_bed_types");

        // Two nights in the straw bed complete the straw bed quest. The both-beds quest still
        // needs the white bed.
        Update263Quests.slept(game.player, straw);
        Update263Quests.slept(game.player, straw);
        assertTrue(completed(game, "quest.sleep_in_a_straw_bed"));
        assertFalse(completed(game, "quest.sleep_in_both_bed_types"));
        Update263Quests.slept(game.player, white);
        assertTrue(completed(game, "quest.sleep_in_both_bed_types"));
    }

    @Test
    void aPlayersDeathCreditsTheShooterOfTheProjectileButNotTheVictimThemself() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        CustomQuestSpec killPlayer = new CustomQuestSpec("kill_player", "Kill a Player", "", "common", "custom",
                Action.KILL, "minecraft:player", 1, List.of());
        startTest(game, killPlayer);
        UUID bobTeam = TeamData.get(game.server).getTeamForPlayer(bob.getUUID());

        // The tester dies to an arrow they own themselves, with a null causing entity, and no kill
        // is credited.
        Projectile own = new Projectile(new EntityType<>("minecraft:arrow"), game.player.level()) {};
        own.setOwner(game.player);
        game.player.die(new DamageSource("arrow", own, null));
        assertFalse(completed(game, killPlayer.id()));

        Projectile bobs = new Projectile(new EntityType<>("minecraft:arrow"), game.player.level()) {};
        bobs.setOwner(bob);
        // Death by an arrow that Bob owns credits the kill quest to Bob's team, which is checked
        // directly because completed reads only the tester's team.
        game.player.die(new DamageSource("arrow", bobs, null));
        assertTrue(BingoGameData.get(game.server).getTeamProgressForDisplay(bobTeam).contains(killPlayer.id()));
    }
}
