/*
 * Checks that built-in quests complete from host events, one test per kind of tracker. Each test
 * builds a fresh TestGame and starts a FULL game on a few quest ids. It then drives the player
 * through posted Forge events, direct calls such as die, startRiding or giveExperienceLevels, or
 * plain ticks. It reads the result either as team completion through completed or as a per-player
 * count through QuestTracker.getProgress. The static entity types and the small helpers let tests
 * build mobs, projectiles, wolves, items and bundles without a full world.
 */
package com.obrolio.jamiebingo.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.ClientQuestProgressData;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketCustomQuestPacks;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPack;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPackStore;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.Cushion;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The built-in quests complete from the host's events, one test per kind of tracker. */
class BuiltinQuestTest {
    /**
     * Each type is registered once, at class load, under its vanilla id and is shared by every
     * test. Entities that the helpers build from these types therefore carry the ids the quests
     * are checked against.
     */
    private static final EntityType<Entity> WARDEN = EntityType.register("minecraft:warden", MobCategory.MONSTER);
    private static final EntityType<Entity> PILLAGER = EntityType.register("minecraft:pillager", MobCategory.MONSTER);
    private static final EntityType<Entity> WOLF = EntityType.register("minecraft:wolf", MobCategory.CREATURE);
    private static final EntityType<Entity> HOGLIN = EntityType.register("minecraft:hoglin", MobCategory.MONSTER);
    private static final EntityType<Entity> SNOWBALL = EntityType.register("minecraft:snowball", MobCategory.MISC);
    private static final EntityType<Entity> ARROW = EntityType.register("minecraft:arrow", MobCategory.MISC);
    private static final EntityType<Entity> HAPPY_GHAST = EntityType.register("minecraft:happy_ghast", MobCategory.CREATURE);

    /**
     * Resolves the player's team through TeamData, then checks whether that team's displayed
     * progress holds the quest id. It therefore reports team completion, not a per-player count.
     */
    private static boolean completed(TestGame game, ServerPlayer player, String questId) {
        UUID team = TeamData.get(game.server).getTeamForPlayer(player.getUUID());
        return BingoGameData.get(game.server).getTeamProgressForDisplay(team).contains(questId);
    }

    /**
     * Looks the id up in the Forge item registry and builds a stack of the given size.
     */
    private static ItemStack item(String id, int count) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(Identifier.parse(id)), count);
    }

    /**
     * Stores the given stacks in the bundle's BUNDLE_CONTENTS component, so a test can nest
     * bundles inside a bundle.
     */
    private static ItemStack bundle(ItemStack... contents) {
        ItemStack bundle = item("minecraft:bundle", 1);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(contents)));
        return bundle;
    }

    /**
     * Posts a main-hand right-click on the block at pos, which is how the cake and vault quests
     * are triggered.
     */
    private static void use(TestGame game, BlockPos pos) {
        PlayerInteractEvent.RightClickBlock.BUS.post(new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.MAIN_HAND, pos));
    }

    /** Moves the player 10 blocks along x each tick. */
    private static void move(TestGame game, int ticks) {
        // Ticking after each step lets the tracker see every 10-block move as a separate delta
        // rather than one jump.
        for (int i = 0; i < ticks; i++) {
            game.player.setPos(game.player.getX() + 10, game.player.getY(), game.player.getZ());
            game.tick(1);
        }
    }

    /**
     * The unchecked cast lets one registered EntityType fit the constructors of LivingEntity,
     * Wolf, AgeableMob, Projectile and AbstractArrow alike.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> type(EntityType<?> type) {
        return (EntityType<T>) type;
    }

    private static LivingEntity mob(EntityType<?> type, TestGame game) {
        // The empty body makes an anonymous subclass, giving a bare living entity of the given
        // type in the tester's level.
        return new LivingEntity(type(type), game.player.level()) {};
    }

    private static Wolf wolf(TestGame game, ServerPlayer owner) {
        Wolf wolf = new Wolf(type(WOLF), game.player.level());
        // Taming records the owner, which the wolf-kill quest compares between killer and victim.
        wolf.tame(owner);
        return wolf;
    }

    @Test
    void sprintingCountsBlocksTowardsTheSprintQuestAndWalkingDoesNot() {
        TestGame game = new TestGame();
        game.startGame(WinCondition.FULL, "quest.sprint_1km", "quest.eat_cake");
        game.player.setOnGround(true);
        // Sixty steps of walking add nothing to the sprint quest.
        move(game, 60);
        assertEquals(0, QuestTracker.getProgress(game.player, "quest.sprint_1km"));

        game.player.setSprinting(true);
        // With sprinting on, 51 steps show 500 on the client card and the quest stays open. Fifty
        // more steps pass the 1000 blocks it needs.
        move(game, 51);
        assertEquals(500, ClientQuestProgressData.getProgress("quest.sprint_1km"), "the card shows 500 of 1000 blocks");
        assertFalse(completed(game, game.player, "quest.sprint_1km"));
        move(game, 50);
        assertTrue(completed(game, game.player, "quest.sprint_1km"));
    }

    @Test
    void crouchedDistanceAndDamageCountTheirFractions() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        game.startGame(WinCondition.FULL, "quest.crouch_for_100m", "quest.an_opponent_takes_100_total_damage");
        game.player.setOnGround(true);
        game.player.setShiftKeyDown(true);
        // At crouch speed, 0.0648 blocks a tick: 99 blocks fall short, 100.1 complete the quest.
        for (int i = 1; i <= 1546; i++) {
            game.player.setPos(game.player.getX() + 0.0648, game.player.getY(), game.player.getZ());
            game.tick(1);
            // 1528 steps × 0.0648 ≈ 99.01 blocks, still short. The full 1546 steps reach ≈ 100.18
            // blocks.
            if (i == 1528) assertFalse(completed(game, game.player, "quest.crouch_for_100m"));
        }
        assertTrue(completed(game, game.player, "quest.crouch_for_100m"));

        DamageSource byTester = new DamageSource("player", game.player, game.player);
        // 199 hits of 0.5 add up to 99.5 damage, just under 100. The 200th hit brings the total to
        // exactly 100.0, which completes the quest.
        for (int i = 0; i < 199; i++) LivingDamageEvent.BUS.post(new LivingDamageEvent(bob, byTester, 0.5F));
        assertFalse(completed(game, game.player, "quest.an_opponent_takes_100_total_damage"));
        LivingDamageEvent.BUS.post(new LivingDamageEvent(bob, byTester, 0.5F));
        assertTrue(completed(game, game.player, "quest.an_opponent_takes_100_total_damage"));
    }

    @Test
    void deathsCompleteTheQuestOfTheirCauseOnly() {
        TestGame game = new TestGame();
        game.startGame(WinCondition.FULL, "quest.die_by_falling", "quest.die_to_warden");
        // A lava death completes neither quest, so the falling quest matches only the fall damage
        // type.
        game.player.die(new DamageSource("lava", null, null));
        assertFalse(completed(game, game.player, "quest.die_by_falling"));
        game.player.die(new DamageSource("fall", null, null));
        assertTrue(completed(game, game.player, "quest.die_by_falling"));
        assertFalse(completed(game, game.player, "quest.die_to_warden"));
        LivingEntity warden = mob(WARDEN, game);
        // The warden is both the direct and the causing entity of the sonic_boom damage, and that
        // death completes the warden quest.
        game.player.die(new DamageSource("sonic_boom", warden, warden));
        assertTrue(completed(game, game.player, "quest.die_to_warden"));
    }

    @Test
    void killsCountByVictimWeaponAndOwner() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        game.startGame(WinCondition.FULL, "quest.kill_a_pillager_with_a_crossbow", "quest.kill_all_raid_mobs",
                "quest.have_a_tamed_wolf_kill_another_players_tamed_wolf");
        // The two arrows differ only in the weapon stack they were fired from, which is what the
        // crossbow quest tells apart.
        AbstractArrow bowArrow = new AbstractArrow(type(ARROW), game.player.level(), item("minecraft:bow", 1)) {};
        AbstractArrow crossbowArrow = new AbstractArrow(type(ARROW), game.player.level(), item("minecraft:crossbow", 1)) {};
        // A pillager shot from a bow does not complete the crossbow quest, yet it still counts 1
        // toward killing all raid mobs.
        mob(PILLAGER, game).die(new DamageSource("arrow", bowArrow, game.player));
        assertFalse(completed(game, game.player, "quest.kill_a_pillager_with_a_crossbow"));
        assertEquals(1, QuestTracker.getProgress(game.player, "quest.kill_all_raid_mobs"));
        mob(PILLAGER, game).die(new DamageSource("arrow", crossbowArrow, game.player));
        assertTrue(completed(game, game.player, "quest.kill_a_pillager_with_a_crossbow"));

        Wolf mine = wolf(game, game.player);
        // A wolf killed by another wolf of the same owner does not count. Only Bob's wolf, killed
        // by the tester's wolf, completes the quest.
        wolf(game, game.player).die(new DamageSource("mob", mine, mine));
        assertFalse(completed(game, game.player, "quest.have_a_tamed_wolf_kill_another_players_tamed_wolf"));
        wolf(game, bob).die(new DamageSource("mob", mine, mine));
        assertTrue(completed(game, game.player, "quest.have_a_tamed_wolf_kill_another_players_tamed_wolf"));
    }

    @Test
    void opponentsHitDamagedAndKilledCountForTheOtherTeamOnly() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob"), carl = game.join("Carl");
        // Carl is moved onto the tester's team, so Bob is the only opponent.
        TeamData.get(game.server).movePlayerToTeam(carl.getUUID(), TeamData.get(game.server).ensureAssigned(game.player));
        game.startGame(WinCondition.FULL, "quest.hit_an_opponent_with_a_snowball", "quest.an_opponent_takes_100_total_damage",
                "quest.kill_an_opponent");
        Projectile snowball = new Projectile(type(SNOWBALL), game.player.level()) {};
        snowball.setOwner(game.player);
        ProjectileImpactEvent.BUS.post(new ProjectileImpactEvent(snowball, new EntityHitResult(carl)));
        assertFalse(completed(game, game.player, "quest.hit_an_opponent_with_a_snowball"), "a teammate is no opponent");
        // The same snowball hitting Bob completes the quest.
        ProjectileImpactEvent.BUS.post(new ProjectileImpactEvent(snowball, new EntityHitResult(bob)));
        assertTrue(completed(game, game.player, "quest.hit_an_opponent_with_a_snowball"));

        DamageSource byTester = new DamageSource("player", game.player, game.player);
        // The 60 damage to teammate Carl is ignored and Bob's 60 counts, giving 60. Another 40 to
        // Bob brings the total to 100 and completes the quest.
        LivingDamageEvent.BUS.post(new LivingDamageEvent(carl, byTester, 60));
        LivingDamageEvent.BUS.post(new LivingDamageEvent(bob, byTester, 60));
        assertEquals(60, QuestTracker.getProgress(game.player, "quest.an_opponent_takes_100_total_damage"));
        LivingDamageEvent.BUS.post(new LivingDamageEvent(bob, byTester, 40));
        assertTrue(completed(game, game.player, "quest.an_opponent_takes_100_total_damage"));

        // Killing teammate Carl does not complete the quest; killing Bob does.
        carl.die(byTester);
        assertFalse(completed(game, game.player, "quest.kill_an_opponent"));
        bob.die(byTester);
        assertTrue(completed(game, game.player, "quest.kill_an_opponent"));
    }

    @Test
    void breedingLevelsAndMountsMoveTheirQuests() {
        TestGame game = new TestGame();
        // Levels from before the game are gone when play begins.
        game.player.setExperienceLevels(20);
        game.startGame(WinCondition.FULL, "quest.breed_hoglin", "quest.reach_level_15", "quest.sit_in_4_unique_ways",
                "quest.reach_level_30");
        // A spawn event with a null baby leaves the quest open. A hoglin baby completes it.
        BabyEntitySpawnEvent.BUS.post(new BabyEntitySpawnEvent(null, null, game.player, null));
        assertFalse(completed(game, game.player, "quest.breed_hoglin"));
        BabyEntitySpawnEvent.BUS.post(new BabyEntitySpawnEvent(null, null, game.player,
                new AgeableMob(type(HOGLIN), game.player.level()) {}));
        assertTrue(completed(game, game.player, "quest.breed_hoglin"));

        // The 20 levels held before the start do not count: 14 gained levels leave the quest open,
        // and one more reaches 15.
        game.player.giveExperienceLevels(14);
        assertFalse(completed(game, game.player, "quest.reach_level_15"));
        game.player.giveExperienceLevels(1);
        assertTrue(completed(game, game.player, "quest.reach_level_15"));
        // A level set without a change event (as a command sets it) counts too.
        game.player.experienceLevel = 30;
        // No change event fires here, so only the ticks give the tracker a chance to see the new
        // level.
        game.tick(20);
        assertTrue(completed(game, game.player, "quest.reach_level_30"));

        // Riding a cushion counts as one of the four ways of sitting.
        game.player.startRiding(new Cushion(null, game.player.level()));
        assertEquals(1, QuestTracker.getProgress(game.player, "quest.sit_in_4_unique_ways"));
    }

    @Test
    void eatingCakeNeedsHungerAndAVaultOpensToItsKey() {
        TestGame game = new TestGame();
        game.startGame(WinCondition.FULL, "quest.eat_cake", "quest.open_trial_vault", "quest.open_ominous_vault");
        // The cake and the vault stand two blocks apart on the same row.
        BlockPos cake = new BlockPos(2, 64, 2), vault = new BlockPos(4, 64, 2);
        game.player.level().setBlock(cake, Blocks.CAKE.defaultBlockState(), 3);
        game.player.level().setBlock(vault, Blocks.VAULT.defaultBlockState(), 3);
        use(game, cake);
        assertFalse(completed(game, game.player, "quest.eat_cake"), "a full player cannot eat");
        // Dropping the food level to 14 leaves the player hungry, so the next use eats a slice and
        // completes the quest.
        game.player.getFoodData().setFoodLevel(14);
        use(game, cake);
        assertTrue(completed(game, game.player, "quest.eat_cake"));
        // With hunger off (a Disable hunger team) a full player still eats for the quest.
        TestGame fed = new TestGame();
        // Hunger is switched off on the second game before it starts. There, a full player's use
        // of the cake still completes the quest.
        BingoGameData.get(fed.server).hungerEnabled = false;
        fed.startGame(WinCondition.FULL, "quest.eat_cake", "quest.open_trial_vault");
        fed.player.level().setBlock(cake, Blocks.CAKE.defaultBlockState(), 3);
        use(fed, cake);
        assertTrue(completed(fed, fed.player, "quest.eat_cake"));

        // With a trial key in slot 0, using the vault opens the trial vault but not the ominous
        // one.
        game.player.getInventory().setItem(0, item("minecraft:trial_key", 1));
        use(game, vault);
        assertTrue(completed(game, game.player, "quest.open_trial_vault"));
        assertFalse(completed(game, game.player, "quest.open_ominous_vault"));
    }

    @Test
    void heldQuestsReadTheInventory() {
        TestGame game = new TestGame();
        game.startGame(WinCondition.FULL, "quest.obtain_64_cobblestone", "quest.fill_a_bundle_with_16_bundles");
        game.player.getInventory().add(item("minecraft:cobblestone", 40));
        game.player.getInventory().setItem(1, bundle(item("minecraft:bundle", 15), item("minecraft:stone", 1)));
        // The held quests are read from the inventory on ticks, so each check follows a tick(20).
        game.tick(20);
        assertEquals(40, QuestTracker.getProgress(game.player, "quest.obtain_64_cobblestone"));
        // The bundle holds 15 bundles and one stone; only the nested bundles count, giving 15 of
        // 16.
        assertEquals(15, QuestTracker.getProgress(game.player, "quest.fill_a_bundle_with_16_bundles"));
        assertFalse(completed(game, game.player, "quest.obtain_64_cobblestone"));
        // 24 more cobblestone make 64. The bundle is replaced by one holding 16 bundles.
        game.player.getInventory().add(item("minecraft:cobblestone", 24));
        game.player.getInventory().setItem(1, bundle(item("minecraft:bundle", 16)));
        game.tick(20);
        assertTrue(completed(game, game.player, "quest.obtain_64_cobblestone"));
        assertTrue(completed(game, game.player, "quest.fill_a_bundle_with_16_bundles"));
    }

    @Test
    void teamQuestsCountTeammatesOnly() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob"), carl = game.join("Carl");
        TeamData.get(game.server).movePlayerToTeam(bob.getUUID(), TeamData.get(game.server).ensureAssigned(game.player));
        game.startGame(WinCondition.FULL, "quest.give_a_red_tulip_to_a_teamate",
                "quest.each_team_member_looks_at_a_different_member_of_their_team", "quest.whole_team_stands_on_the_same_happy_ghast");
        // The dropped item entity is offered to Carl of the other team first, which leaves the
        // quest open. Bob's pickup completes it.
        var tulip = game.player.drop(item("minecraft:red_tulip", 1), false, null);
        PlayerEvent.ItemPickupEvent.BUS.post(new PlayerEvent.ItemPickupEvent(carl, tulip, tulip.getItem()));
        assertFalse(completed(game, game.player, "quest.give_a_red_tulip_to_a_teamate"), "Carl is on another team");
        PlayerEvent.ItemPickupEvent.BUS.post(new PlayerEvent.ItemPickupEvent(bob, tulip, tulip.getItem()));
        assertTrue(completed(game, game.player, "quest.give_a_red_tulip_to_a_teamate"));

        game.player.setPos(0, 64, 0);
        // The tester is at the origin and Bob five blocks along +z. At yaw 90 Bob does not face
        // the tester. At yaw 180 he faces north toward z = 0, so each looks at the other and the
        // quest completes.
        bob.setPos(0, 64, 5);
        bob.setYRot(90);
        game.tick(20);
        assertFalse(completed(game, game.player, "quest.each_team_member_looks_at_a_different_member_of_their_team"));
        bob.setYRot(180);
        Entity ghast = mob(HAPPY_GHAST, game);
        // Only the tester rides the ghast at first, so the whole-team quest waits until Bob mounts
        // the same entity.
        game.player.startRiding(ghast);
        game.tick(20);
        assertTrue(completed(game, game.player, "quest.each_team_member_looks_at_a_different_member_of_their_team"));
        assertFalse(completed(game, game.player, "quest.whole_team_stands_on_the_same_happy_ghast"), "Bob is not on it");
        bob.startRiding(ghast);
        game.tick(20);
        assertTrue(completed(game, game.player, "quest.whole_team_stands_on_the_same_happy_ghast"));
    }

    @Test
    void aPlayerWhoJoinsLaterReceivesTheSavedPacks() {
        TestGame game = new TestGame();
        // Builds a one-quest custom pack, a single jump, sends it to the server and lets two ticks
        // pass for the server to store it.
        CustomQuestSpec quest = new CustomQuestSpec("jump_once", "Jump Once", "", "common", "custom",
                CustomQuestSpec.Action.JUMP, "", 1, List.of());
        List<CustomQuestPack> packs = List.of(new CustomQuestPack("Late", true, List.of(quest)));
        NetworkHandler.sendToServer(PacketCustomQuestPacks.of(packs));
        game.tick(2);
        // Dana joins only after the packs are saved. The last pack packet she received must carry
        // the same JSON that CustomQuestPackStore makes from the packs.
        ServerPlayer dana = game.join("Dana");
        assertEquals(CustomQuestPackStore.toJson(packs), TestGame.received(dana, PacketCustomQuestPacks.class).getLast().json());
    }
}
