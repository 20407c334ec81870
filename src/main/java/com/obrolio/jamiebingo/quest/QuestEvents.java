package com.obrolio.jamiebingo.quest;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.PlaySettingsEvents;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.dropslots.DropSlotEligibility;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketCustomQuestPacks;
import com.obrolio.jamiebingo.quest.custom.CustomQuestEvents;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPackStore;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec;
import com.obrolio.jamiebingo.util.DamageSourceUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityTickUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.InventoryUtil;
import com.obrolio.jamiebingo.util.PlayerInventoryUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * When a player's quests count, the player state that quests read, and the built-in quests' progress
 * from the host's events. Quests against opponents count only against players of another team.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo")
public final class QuestEvents {
    /** The distance quests by the movement they count; their progress is in hundredths of a block. */
    private static final Map<CustomQuestSpec.Action, String> DISTANCE_QUESTS = Map.of(
            CustomQuestSpec.Action.SPRINT, "quest.sprint_1km", CustomQuestSpec.Action.CROUCH, "quest.crouch_for_100m",
            CustomQuestSpec.Action.SWIM, "quest.swim_for_500m", CustomQuestSpec.Action.BOAT, "quest.boat_for_2km");

    private QuestEvents() {}

    /** Whether the player's quest progress counts: a game is being played and the player is in it. */
    public static boolean isQuestActive(ServerPlayer player) {
        MinecraftServer server = EntityServerUtil.getServer(player);
        if (server == null) return false;
        BingoGameData data = BingoGameData.get(server);
        return data.active && !data.startCountdownActive && data.gameStartTick != -1 && data.participants.contains(EntityUtil.getUUID(player));
    }

    /** A Drop Slots tile of the quest reached the player: its progress starts from nothing. */
    public static void beginDropQuest(ServerPlayer player, String questId) {
        QuestTracker.forget(player, questId);
    }

    /** The number of distinct entity types the player holds on a leash at once. */
    public static int getUniqueLeashedTypeCount(ServerPlayer player) {
        Set<EntityType<?>> types = new HashSet<>();
        for (Entity entity : player.level().getEntities()) {
            if (entity instanceof Leashable leashable && leashable.getLeashHolder() == player) types.add(entity.getType());
        }
        return types.size();
    }

    /** One tick's movement of the player in the mode CustomQuestEvents reads it. */
    public static void moved(ServerPlayer player, CustomQuestSpec.Action action, double blocks) {
        String questId = DISTANCE_QUESTS.get(action);
        if (questId != null) QuestTracker.addProgress(player, questId, blocks * 100, QuestTracker.getQuestMax(questId) * 100);
    }

    /** A player died of cause (the killing entity's id, else the damage's kind), killed by killer or no player. */
    public static void playerDied(ServerPlayer player, String cause, ServerPlayer killer) {
        if ("minecraft:warden".equals(cause)) QuestTracker.complete(player, "quest.die_to_warden");
        if ("fall".equals(cause)) QuestTracker.complete(player, "quest.die_by_falling");
        if (opponents(killer, player)) QuestTracker.complete(killer, "quest.kill_an_opponent");
    }

    /** Another entity of type id died, killed by killer (or no player) through the entities of the damage. */
    public static void entityDied(LivingEntity entity, String id, ServerPlayer killer, Entity source, Entity direct) {
        if (killer != null && ObtainListQuestRegistry.get("quest.kill_all_raid_mobs").requirements().stream().anyMatch(mob -> mob.key().equals(id)))
            QuestTracker.recordObtainedRequirements(killer, "quest.kill_all_raid_mobs", Set.of(id));
        if (killer != null && id.equals("minecraft:pillager") && direct instanceof Projectile && direct.getWeaponItem() != null
                && CustomQuestEvents.itemId(direct.getWeaponItem()).equals("minecraft:crossbow"))
            QuestTracker.complete(killer, "quest.kill_a_pillager_with_a_crossbow");
        if (entity instanceof TamableAnimal victim && id.equals("minecraft:wolf") && source instanceof TamableAnimal wolf
                && CustomQuestEvents.entityId(wolf).equals("minecraft:wolf") && wolf.getOwner() instanceof ServerPlayer owner
                && victim.getOwner() instanceof ServerPlayer other && opponents(owner, other))
            QuestTracker.complete(owner, "quest.have_a_tamed_wolf_kill_another_players_tamed_wolf");
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer victim && DamageSourceUtil.getEntity(event.getSource()) instanceof ServerPlayer attacker
                && opponents(attacker, victim))
            QuestTracker.addProgress(attacker, "quest.an_opponent_takes_100_total_damage", event.getAmount(),
                    QuestTracker.getQuestMax("quest.an_opponent_takes_100_total_damage"));
    }

    @SubscribeEvent
    public static void onProjectileHit(ProjectileImpactEvent event) {
        String questId = switch (CustomQuestEvents.entityId(event.getProjectile())) {
            case "minecraft:snowball" -> "quest.hit_an_opponent_with_a_snowball";
            case "minecraft:wind_charge" -> "quest.opponent_is_hit_by_a_windcharge";
            default -> null;
        };
        if (questId != null && event.getProjectile().getOwner() instanceof ServerPlayer owner
                && event.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity() instanceof ServerPlayer target
                && opponents(owner, target))
            QuestTracker.complete(owner, questId);
    }

    @SubscribeEvent
    public static void onBreed(BabyEntitySpawnEvent event) {
        if (event.getCausedByPlayer() instanceof ServerPlayer player && event.getChild() != null
                && CustomQuestEvents.entityId(event.getChild()).equals("minecraft:hoglin"))
            QuestTracker.complete(player, "quest.breed_hoglin");
    }

    @SubscribeEvent
    public static void onLevelChange(PlayerXpEvent.LevelChange event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        reached(player, "quest.reach_level_15", player.experienceLevel + event.getLevels());
        reached(player, "quest.reach_level_30", player.experienceLevel + event.getLevels());
    }

    /**
     * A slice of cake is eaten when a player who can eat uses it (with hunger off the team still eats
     * for quests); a vault opens to the key it takes.
     */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Identifier block = ForgeRegistries.BLOCKS.getKey(player.level().getBlockState(event.getPos()).getBlock());
        String held = CustomQuestEvents.itemId(player.getItemInHand(event.getHand()));
        if (block == null) return;
        if (block.getPath().endsWith("cake") && (player.getFoodData().needsFood()
                || BingoGameData.get(EntityServerUtil.getServer(player)).hungerOff(PlaySettingsEvents.teamOf(player)))) QuestTracker.complete(player, "quest.eat_cake");
        if (block.getPath().equals("vault") && held.equals("minecraft:trial_key")) QuestTracker.complete(player, "quest.open_trial_vault");
        if (block.getPath().equals("vault") && held.equals("minecraft:ominous_trial_key")) QuestTracker.complete(player, "quest.open_ominous_vault");
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (event.isMounting() && event.getEntityMounting() instanceof ServerPlayer player)
            Update263Quests.mounted(player, event.getEntityBeingMounted());
    }

    /** A red tulip a player threw counts as given when a teammate picks it up. */
    @SubscribeEvent
    public static void onPickup(PlayerEvent.ItemPickupEvent event) {
        if (event.getEntity() instanceof ServerPlayer taker && event.getOriginalEntity().getOwner() instanceof ServerPlayer giver
                && giver != taker && CustomQuestEvents.itemId(event.getStack()).equals("minecraft:red_tulip")
                && Objects.equals(PlaySettingsEvents.teamOf(giver), PlaySettingsEvents.teamOf(taker)) && PlaySettingsEvents.teamOf(giver) != null)
            QuestTracker.complete(giver, "quest.give_a_red_tulip_to_a_teamate");
    }

    /**
     * A player who logs in gets the server's custom quest packs, for the custom quests on the card;
     * the owner of a singleplayer game shares the server's store.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !EntityServerUtil.getServer(player).isSingleplayerOwner(player.nameAndId()))
            NetworkHandler.sendToPlayer(player, PacketCustomQuestPacks.of(CustomQuestPackStore.load()));
    }

    /** Every second: the held quests (obtain, the bundle) and the team quests of the player's team. */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent.Post event) {
        if (!(event.player() instanceof ServerPlayer player) || EntityTickUtil.getTickCount(player) % 20 != 0 || !isQuestActive(player)) return;
        Map<String, Integer> held = DropSlotEligibility.inventory(player);
        for (QuestDefinition quest : QuestDatabase.getQuests()) {
            ObtainListQuestRegistry.Definition list = ObtainListQuestRegistry.candidateDefinition(quest.id);
            if (list != null) reached(player, quest.id, held.getOrDefault(list.requirements().getFirst().key(), 0));
        }
        int bundles = 0;
        for (ItemStack stack : InventoryUtil.getNonEquipmentItems(PlayerInventoryUtil.getInventory(player))) {
            BundleContents contents = stack.get(DataComponents.BUNDLE_CONTENTS);
            int inside = 0;
            for (ItemStack item : contents == null ? List.<ItemStack>of() : contents.items())
                if (CustomQuestEvents.itemId(item).endsWith("bundle")) inside += item.getCount();
            bundles = Math.max(bundles, inside);
        }
        reached(player, "quest.fill_a_bundle_with_16_bundles", bundles);
        reached(player, "quest.reach_level_15", player.experienceLevel);
        reached(player, "quest.reach_level_30", player.experienceLevel);

        List<ServerPlayer> team = new ArrayList<>();
        TeamData.TeamInfo info = TeamData.get(EntityServerUtil.getServer(player)).getTeam(PlaySettingsEvents.teamOf(player));
        for (UUID member : info == null ? Set.<UUID>of() : info.members) {
            ServerPlayer online = ServerPlayerListUtil.getPlayer(EntityServerUtil.getServer(player), member);
            if (online != null && !BingoGameData.get(EntityServerUtil.getServer(player)).isPlayerEliminated(member)) team.add(online);
        }
        // These hold or not at a moment: they complete when they first hold.
        Entity ghast = player.getVehicle();
        reached(player, "quest.whole_team_stands_on_the_same_happy_ghast", ghast != null
                && CustomQuestEvents.entityId(ghast).equals("minecraft:happy_ghast") && team.stream().allMatch(member -> member.getVehicle() == ghast) ? 1 : 0);
        Set<ServerPlayer> lookedAt = new HashSet<>();
        for (ServerPlayer member : team) {
            team.stream().filter(other -> other != member && looksAt(member, other)).findFirst().ifPresent(lookedAt::add);
        }
        reached(player, "quest.each_team_member_looks_at_a_different_member_of_their_team",
                team.size() > 1 && lookedAt.size() == team.size() ? 1 : 0);
    }

    /** Sets a quest read from the player's state to value, completing it when value first reaches its maximum. */
    private static void reached(ServerPlayer player, String questId, int value) {
        int max = QuestTracker.getQuestMax(questId);
        boolean before = QuestTracker.getRawPlayerProgressForQuest(player, questId) >= max;
        QuestTracker.setProgress(player, questId, value);
        if (value >= max && !before) QuestTracker.complete(player, questId);
    }

    /** Whether the player's line of sight passes within half a block of the other's eyes. */
    private static boolean looksAt(ServerPlayer player, ServerPlayer other) {
        Vec3 to = other.getEyePosition().subtract(player.getEyePosition());
        double along = to.dot(player.getLookAngle());
        return along > 0 && to.lengthSqr() - along * along < 0.25;
    }

    /** Whether both are players of two different teams. */
    private static boolean opponents(ServerPlayer player, ServerPlayer other) {
        UUID team = player == null ? null : PlaySettingsEvents.teamOf(player);
        return team != null && other != null && PlaySettingsEvents.teamOf(other) != null && !team.equals(PlaySettingsEvents.teamOf(other));
    }
}
