/*
 * Checks the equalized randomness a bingo game applies when world RNG is off. Each test builds a
 * TestGame and starts a game with a fixed four-item card. It then either draws directly from
 * CompetitiveRngManager, or posts Forge events (entity interactions, experience drops, block
 * breaks) on their buses and reads back what the handlers changed. The tests expect that each
 * player's n-th action of a kind sees the same values, that the first experience amount seen for
 * an n-th drop is imposed on everyone, that nothing changes outside an equalized game, and that
 * the FairRngContext stack nests.
 */
package com.obrolio.jamiebingo.rng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.data.BingoGameData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class CompetitiveRngTest {
    /**
     * Entity types made from bare ids, used only to build the anonymous entity subclasses below.
     */
    private static final EntityType<AbstractVillager> VILLAGER = new EntityType<>("minecraft:villager");
    private static final EntityType<AbstractHorse> HORSE = new EntityType<>("minecraft:horse");
    private static final EntityType<LivingEntity> ZOMBIE = new EntityType<>("minecraft:zombie");

    /** A game in progress; world RNG off makes it equalized. */
    private static BingoGameData startGame(TestGame game, boolean worldRng) {
        // The flag is written before the game starts; passing false is what makes the started game
        // equalized.
        BingoGameData.get(game.server).worldRngEnabled = worldRng;
        return game.startGame(WinCondition.FULL, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
    }

    private static AbstractVillager villager(Level level) {
        return new AbstractVillager(VILLAGER, level) {};
    }

    private static AbstractHorse horse(Level level) {
        return new AbstractHorse(HORSE, level) {};
    }

    private static LivingEntity zombie(Level level) {
        return new LivingEntity(ZOMBIE, level) {};
    }

    /**
     * Calls randomFor once per draw and takes one long from each returned random, so the n values
     * are the first longs of n successive actions, not n longs from one stream. A null random
     * would throw on nextLong, so this is only called inside an equalized game.
     */
    private static List<Long> draws(ServerPlayer player, String domain, int n) {
        return java.util.stream.IntStream.range(0, n).mapToObj(i -> CompetitiveRngManager.randomFor(player, domain).nextLong()).toList();
    }

    /**
     * Posts the specific entity-interact event straight onto its bus with the main hand and a zero
     * hit vector, the way a right-click would reach the handlers.
     */
    private static void rightClick(ServerPlayer player, Entity target) {
        PlayerInteractEvent.EntityInteractSpecific.BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.MAIN_HAND, target, Vec3.ZERO));
    }

    @Test
    void playersNthActionOfOneKindDrawsTheSameValues() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        startGame(game, false);

        List<Long> alice = draws(game.player, "bonemeal:minecraft:wheat", 3);
        // Bob's domain differs in case and ends with a space, so the equality also expects
        // randomFor to treat both spellings as one kind.
        assertEquals(alice, draws(bob, "Bonemeal:minecraft:wheat ", 3), "same kind, same n-th values");
        // Three distinct values show that the per-player counter advances with each randomFor
        // call.
        assertEquals(3, alice.stream().distinct().count(), "each action gets a fresh value");
        assertNotEquals(alice.getFirst(), draws(game.player, "use_item:minecraft:ender_pearl", 1).getFirst(), "another kind draws another stream");

        // Through the interact event: each player's first trade and first taming attempt get the same seed,
        // and the two kinds differ.
        ServerLevel level = game.server.overworld();
        AbstractVillager aliceVillager = villager(level), bobVillager = villager(level);
        AbstractHorse aliceHorse = horse(level), bobHorse = horse(level);
        // Each player right-clicks one villager and one horse, so both players' first trade and
        // first taming count as action n = 1 of their kind.
        rightClick(game.player, aliceVillager);
        rightClick(bob, bobVillager);
        rightClick(game.player, aliceHorse);
        rightClick(bob, bobHorse);
        // Each entity random is read once after the clicks; equal values mean the handlers
        // reseeded both players' entities the same way.
        long trade = aliceVillager.getRandom().nextLong();
        long taming = aliceHorse.getRandom().nextLong();
        assertEquals(trade, bobVillager.getRandom().nextLong());
        assertEquals(taming, bobHorse.getRandom().nextLong());
        assertNotEquals(trade, taming);

        // A tamed horse keeps its own random.
        AbstractHorse tamed = horse(level);
        tamed.setTamed(true);
        // Seeded with 42 after taming, so if the click leaves the random alone, its next long
        // equals that of a fresh random seeded with 42.
        tamed.getRandom().setSeed(42L);
        rightClick(game.player, tamed);
        assertEquals(RandomSource.create(42L).nextLong(), tamed.getRandom().nextLong());
    }

    @Test
    void outsideAnEqualizedGameTheWorldRandomStays() {
        TestGame game = new TestGame();
        assertNull(CompetitiveRngManager.randomFor(game.player, "bonemeal:minecraft:wheat"), "no game running");
        startGame(game, true);
        assertNull(CompetitiveRngManager.randomFor(game.player, "bonemeal:minecraft:wheat"), "world RNG on");
        // With no equalized game, nextActionSeed hands back the fallback argument, here -1,
        // instead of a computed seed.
        assertEquals(-1L, CompetitiveRngManager.nextActionSeed(game.player, "ender_eye:survival", -1L));

        AbstractVillager villager = villager(game.server.overworld());
        villager.getRandom().setSeed(7L);
        rightClick(game.player, villager);
        // The villager still produces seed 7's first value, so the click did not reseed it.
        assertEquals(RandomSource.create(7L).nextLong(), villager.getRandom().nextLong());

        LivingExperienceDropEvent drop = new LivingExperienceDropEvent(zombie(game.server.overworld()), game.player, 5);
        LivingExperienceDropEvent.BUS.post(drop);
        // The zombie's drop of 5 passes through unchanged.
        assertEquals(5, drop.getDroppedExperience());
    }

    @Test
    void firstObservedExperienceIsForcedOnEveryonesNthDrop() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        startGame(game, false);
        ServerLevel level = game.server.overworld();

        // Each row is one round of {Alice's amount, Bob's amount}; Alice posts first, so round one
        // forces her 7 onto Bob's 3 and round two forces her 5 onto Bob's 9.
        int[][] observed = {{7, 3}, {5, 9}};
        for (int[] nth : observed) {
            LivingExperienceDropEvent alice = new LivingExperienceDropEvent(zombie(level), game.player, nth[0]);
            LivingExperienceDropEvent bobs = new LivingExperienceDropEvent(zombie(level), bob, nth[1]);
            LivingExperienceDropEvent.BUS.post(alice);
            LivingExperienceDropEvent.BUS.post(bobs);
            assertEquals(nth[0], alice.getDroppedExperience());
            assertEquals(nth[0], bobs.getDroppedExperience(), "Bob's n-th drop takes Alice's value");
        }

        // Block breaks count per block: Bob breaks stone first, so his value holds for Alice's first stone.
        BlockEvent.BreakEvent bobStone = new BlockEvent.BreakEvent(level, BlockPos.ZERO, Blocks.STONE.defaultBlockState(), bob, 0);
        BlockEvent.BreakEvent aliceStone = new BlockEvent.BreakEvent(level, BlockPos.ZERO, Blocks.STONE.defaultBlockState(), game.player, 4);
        BlockEvent.BreakEvent aliceDirt = new BlockEvent.BreakEvent(level, BlockPos.ZERO, Blocks.DIRT.defaultBlockState(), game.player, 2);
        // Posting order decides the result: Bob's stone break with 0 experience is the first stone
        // seen, so Alice's stone drops from 4 to 0, while Alice's dirt, the first dirt seen, keeps
        // its 2.
        BlockEvent.BreakEvent.BUS.post(bobStone);
        BlockEvent.BreakEvent.BUS.post(aliceStone);
        BlockEvent.BreakEvent.BUS.post(aliceDirt);
        assertEquals(0, aliceStone.getExpToDrop());
        assertEquals(2, aliceDirt.getExpToDrop());
    }

    @Test
    void fairContextPushAndPopNest() {
        RandomSource outer = RandomSource.create(1L), inner = RandomSource.create(2L);
        // Each pop is given the entry it removes, in reverse push order, including the null entry.
        FairRngContext.push(outer);
        FairRngContext.push(null);
        FairRngContext.push(inner);
        assertSame(inner, FairRngContext.current());
        FairRngContext.pop(inner);
        FairRngContext.pop(null);
        assertSame(outer, FairRngContext.current(), "a null push/pop pair leaves the stack as it was");
        FairRngContext.pop(outer);
        // After the last pop the stack is empty and current returns null.
        assertNull(FairRngContext.current());
    }

    @Test
    void equalizedDrawsStartAgainInTheNextGame() {
        TestGame game = new TestGame();
        BingoGameData data = startGame(game, false);
        List<Long> first = draws(game.player, "use_item:minecraft:bone_meal", 2);
        // Stopping and starting again must reset the counters: the new game's first two draws of
        // the same domain are expected to equal the first game's.
        data.stopGame();
        startGame(game, false);
        assertEquals(first, draws(game.player, "use_item:minecraft:bone_meal", 2));
    }
}
