package com.obrolio.jamiebingo.data;

import com.obrolio.jamiebingo.ban.DefaultContentBanManager;
import com.obrolio.jamiebingo.dropslots.DropSlotEligibility;
import com.obrolio.jamiebingo.online.OnlineMatchServerReporter;
import com.obrolio.jamiebingo.rtp.RtpPreloadManager;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ItemLookupUtil;
import com.obrolio.jamiebingo.util.PlayerInventoryUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;
import com.obrolio.jamiebingo.util.ServerPlayerTeleportUtil;
import com.obrolio.jamiebingo.util.ServerPlayerUtil;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;
import com.obrolio.jamiebingo.world.WorldRegenerationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The game settings and skill nodes that act on players, as rules on the host's events while a
 * game is in play: the starter kit (when play begins and after a respawn), hunger, PvP, hostile
 * mobs, keep inventory and hardcore; and the nodes that act at once when bought.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo")
public final class PlaySettingsEvents {
    /** How far from where the buyer stands an RTP target must be. */
    private static final int RTP_MIN_DISTANCE = 100;
    /** Inventories kept through a death until the respawn (kept for this server run only). */
    private static final Map<UUID, List<ItemStack>> KEPT_INVENTORIES = new HashMap<>();
    /** Player to the count of each item given in starter kits this game: given, not found. */
    private static final Map<UUID, Map<String, Integer>> KIT_ITEMS = new HashMap<>();

    private PlaySettingsEvents() {}

    /** The game data when a game is in play and the player takes part in it (not eliminated), else null. */
    private static BingoGameData inPlay(Object entity) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !(entity instanceof ServerPlayer player)) return null;
        BingoGameData data = BingoGameData.get(server);
        UUID id = EntityUtil.getUUID(player);
        boolean playing = data.active && data.gameStartTick != -1 && data.participants.contains(id) && !data.isPlayerEliminated(id);
        return playing ? data : null;
    }

    /** The player's team, or null. */
    public static UUID teamOf(ServerPlayer player) {
        return TeamData.get(EntityServerUtil.getServer(player)).getTeamForPlayer(EntityUtil.getUUID(player));
    }

    /** Play begins: every participant gets the starter kit of their team's level. */
    public static void giveStarterKits(MinecraftServer server, BingoGameData data) {
        KIT_ITEMS.clear();
        for (ServerPlayer player : data.getParticipantPlayers(server)) giveKit(player, data, 0);
    }

    /** Gives the player the kit of their team's level, less what the kit of levelBefore already gave. */
    private static void giveKit(ServerPlayer player, BingoGameData data, int levelBefore) {
        List<String> items = DefaultContentBanManager.starterKitItemIds(data.starterKitLevel(teamOf(player)), data.hungerEnabled);
        items.removeAll(DefaultContentBanManager.starterKitItemIds(levelBefore, data.hungerEnabled));
        for (String id : items) {
            PlayerInventoryUtil.addItem(player, ItemLookupUtil.stack(id));
            KIT_ITEMS.computeIfAbsent(EntityUtil.getUUID(player), key -> new HashMap<>()).merge(id, 1, Integer::sum);
        }
    }

    /** The items the player holds by id, less those given in starter kits this game: given, not found. */
    public static Map<String, Integer> foundItems(ServerPlayer player) {
        Map<String, Integer> kit = KIT_ITEMS.getOrDefault(EntityUtil.getUUID(player), Map.of());
        Map<String, Integer> found = new HashMap<>();
        DropSlotEligibility.inventory(player).forEach((item, held) -> {
            if (held > kit.getOrDefault(item, 0)) found.put(item, held - kit.getOrDefault(item, 0));
        });
        return found;
    }

    /**
     * A bought node that acts at once: a starter kit for the buyer's team, the time of day of the
     * buyer's world, rtp (the buyer to a preloaded target) and team_to_me (the teammates to the buyer).
     */
    static void applySkillTreeNode(MinecraftServer server, BingoGameData data, UUID playerId, UUID teamId, String nodeId, int kitBefore) {
        ServerPlayer buyer = ServerPlayerListUtil.getPlayer(server, playerId);
        TeamData.TeamInfo team = TeamData.get(server).getTeam(teamId);
        if (buyer == null || team == null) return;
        List<ServerPlayer> mates = new ArrayList<>();
        for (UUID member : team.members) {
            ServerPlayer mate = ServerPlayerListUtil.getPlayer(server, member);
            if (mate != null) mates.add(mate);
        }
        ServerLevel level = ServerPlayerUtil.getLevel(buyer);
        switch (nodeId) {
            case "minimal_starter_kit", "average_starter_kit", "op_starter_kit" -> mates.forEach(mate -> giveKit(mate, data, kitBefore));
            // The time of the buyer's play world is its overworld's, wherever the buyer stands.
            case "good_morning" -> setTimeOfDay(server, SeparateDimensionManager.overworldFor(server, data, buyer), 1000L);
            case "good_night" -> setTimeOfDay(server, SeparateDimensionManager.overworldFor(server, data, buyer), 13000L);
            case "rtp" -> {
                BlockPos target = RtpPreloadManager.pollUnique(level, buyer.blockPosition(), RTP_MIN_DISTANCE);
                if (target == null) {
                    // Nothing preloaded yet: one search now.
                    RtpPreloadManager.warmOne(level);
                    target = RtpPreloadManager.pollUnique(level, buyer.blockPosition(), RTP_MIN_DISTANCE);
                }
                if (target == null) {
                    buyer.sendSystemMessage(ComponentUtil.literal("[Bingo] No safe place to teleport to was found."));
                } else {
                    ServerPlayerTeleportUtil.teleport(buyer, level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                            Set.of(), buyer.getYRot(), buyer.getXRot(), false);
                }
            }
            case "team_to_me" -> {
                for (ServerPlayer mate : mates) {
                    if (mate != buyer) {
                        ServerPlayerTeleportUtil.teleport(mate, level, buyer.getX(), buyer.getY(), buyer.getZ(), Set.of(),
                                buyer.getYRot(), buyer.getXRot(), false);
                    }
                }
            }
            default -> {
            }
        }
    }

    /** Moves the world's clock on to the next time of day (its local clock, or the shared one). */
    private static void setTimeOfDay(MinecraftServer server, ServerLevel level, long timeOfDay) {
        long now = SeparateDimensionManager.localClockTime(level);
        long target = now - Math.floorMod(now, 24000L) + timeOfDay + (Math.floorMod(now, 24000L) >= timeOfDay ? 24000L : 0L);
        if (!SeparateDimensionManager.setLocalClockTime(level, target)) {
            level.dimensionType().defaultClock().ifPresent(clock -> server.setClockTicks(clock, target));
        }
    }

    /** With hunger off, the exhaustion that would use up food is dropped before the player's tick. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent.Pre event) {
        BingoGameData data = inPlay(event.player());
        if (data != null && data.hungerOff(teamOf((ServerPlayer) event.player()))) event.player().getFoodData().setExhaustion(0.0F);
    }

    /** With PvP off, a hit from one player on another is cancelled. */
    @SubscribeEvent
    public static boolean onAttack(LivingAttackEvent event) {
        BingoGameData data = inPlay(event.getEntity());
        return data != null && !data.pvpEnabled
                && event.getSource().getEntity() instanceof ServerPlayer attacker && attacker != event.getEntity();
    }

    /** With hostile mobs off, no hostile mob enters a world while a game runs. */
    @SubscribeEvent
    public static boolean onEntityJoin(EntityJoinLevelEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        BingoGameData data = server == null ? null : BingoGameData.get(server);
        return data != null && data.active && !data.hostileMobsEnabled
                && event.getEntity().getType().getCategory() == MobCategory.MONSTER;
    }

    /**
     * A participant dies: in hardcore they are eliminated (a spectator from now on); with keep
     * inventory their inventory is taken out before it could drop, and given back on respawn.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        BingoGameData data = inPlay(event.getEntity());
        if (data == null) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        UUID team = teamOf(player);
        // Card Swap prep is building, not play: its deaths eliminate nobody.
        if (data.isHardcore(team) && !data.cardSwapPrepActive) {
            String name = player.getGameProfile().name();
            data.eliminatePlayer(EntityUtil.getUUID(player));
            player.setGameMode(GameType.SPECTATOR);
            BroadcastHelper.broadcast(EntityServerUtil.getServer(player), ComponentUtil.literal("[Bingo] " + name + " was eliminated."));
            OnlineMatchServerReporter.reportElimination(EntityServerUtil.getServer(player), player, "Died in hardcore", name + " was eliminated.");
            // With every participant knocked out nobody can play on: the game ends.
            if (data.participants.stream().allMatch(data::isPlayerEliminated)) {
                BroadcastHelper.broadcast(EntityServerUtil.getServer(player), ComponentUtil.literal("[Bingo] Every player was eliminated."));
                data.stopGame();
            }
        } else if (data.keepsInventory(team)) {
            List<ItemStack> kept = new ArrayList<>();
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                kept.add(player.getInventory().getItem(i));
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
            KEPT_INVENTORIES.put(EntityUtil.getUUID(player), kept);
        }
    }

    /**
     * After a respawn the kept inventory comes back, even when the game ended meanwhile. In play a
     * participant (an eliminated one too) respawns in their play world, and with no inventory kept
     * a player still in the game gets the starter kit again.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) return;
        List<ItemStack> kept = KEPT_INVENTORIES.remove(EntityUtil.getUUID(player));
        if (kept != null) {
            for (int i = 0; i < kept.size(); i++) player.getInventory().setItem(i, kept.get(i));
        }
        MinecraftServer server = EntityServerUtil.getServer(player);
        BingoGameData game = BingoGameData.get(server);
        if (game.active && game.gameStartTick != -1 && game.participants.contains(EntityUtil.getUUID(player))
                && SeparateDimensionManager.enabled(game)) {
            WorldRegenerationManager.moveToPlayWorld(server, game, player);
        }
        BingoGameData data = inPlay(player);
        if (data != null && kept == null) giveKit(player, data, 0);
    }
}
