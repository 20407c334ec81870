/*
 * Awards score in the UNIQUE win condition the first time a team obtains a known item or completes
 * a quest. Both public entry points funnel into tryAward, which checks game state, team
 * assignment, slot rarity and eligibility in turn. It then records the claim in BingoGameData
 * before any side effects. Those effects are the score award, the rush completion record, the team
 * sounds, the chat broadcast and a score refresh. Claims are kept per team, so each slot can score
 * once for every team.
 */
package com.obrolio.jamiebingo.unique;

import com.obrolio.jamiebingo.ItemDefinition;
import com.obrolio.jamiebingo.bingo.BingoRarityValues;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.SlotResolver;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.BroadcastHelper;
import com.obrolio.jamiebingo.data.ItemDatabase;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.data.TeamScoreData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.PacketPlayTeamSound;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ItemStackUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;
import com.obrolio.jamiebingo.util.ServerTickUtil;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class UniqueModeManager {
    private UniqueModeManager() {}

    /**
     * The stack is passed through so the chat message can show the obtained item.
     */
    public static boolean tryAwardItem(ServerPlayer player, String itemId, ItemStack stack) {
        return tryAward(player, itemId, stack, false);
    }

    public static boolean tryAwardQuest(ServerPlayer player, String questId) {
        // Quests have no item, so an empty stack stands in for the chat icon.
        return tryAward(player, questId, ItemStackUtil.empty(), true);
    }

    private static boolean tryAward(ServerPlayer player, String slotId, ItemStack stack, boolean quest) {
        if (player == null || slotId == null || slotId.isBlank()) return false;
        MinecraftServer server = EntityServerUtil.getServer(player);
        if (server == null) return false;
        BingoGameData data = BingoGameData.get(server);
        if (data == null || !data.isActive() || data.winCondition != WinCondition.UNIQUE) return false;
        // Claims are refused while the start countdown runs, before a start tick is set (-1), or
        // for eliminated players.
        if (data.startCountdownActive || data.gameStartTick == -1 || data.isPlayerEliminated(EntityUtil.getUUID(player))) return false;

        TeamData teams = TeamData.get(server);
        UUID playerId = EntityUtil.getUUID(player);
        UUID teamId = teams.getTeamForPlayer(playerId);
        // A player with no team is assigned one on their first claim attempt.
        if (teamId == null) teamId = teams.ensureAssigned(player);
        // A slot this team already claimed is rejected here, before any rarity or eligibility
        // work.
        if (teamId == null || data.getUniqueClaimsForTeam(teamId).contains(slotId)) return false;

        BingoSlot slot = SlotResolver.resolveSlot(slotId);
        if (slot == null || "impossible".equalsIgnoreCase(slot.getRarity())) return false;
        // A missing or blank rarity counts as common.
        String rarity = slot.getRarity() == null || slot.getRarity().isBlank() ? "common" : slot.getRarity();
        // With rarity integration off every claim is worth 1; otherwise the rarity's base value is
        // used.
        int points = data.uniqueRarityIntegrationEnabled ? BingoRarityValues.baseValue(rarity) : 1;
        if (quest ? !isEligibleQuest(server, data, slotId) : !isEligibleItem(slotId)) return false;
        // Scoring, sounds and broadcasts only follow once the claim is actually recorded; a
        // refused claim stops everything.
        if (!data.addUniqueClaim(teamId, slotId, playerId, player.getGameProfile().name(), rarity, points)) return false;

        // The score awarded is at least 1, even when the recorded claim value is 0.
        TeamScoreData.get(server).award(teamId, playerId, Math.max(1, points));
        data.recordRushCompletion(server, teamId, ServerTickUtil.getTickCount(server));
        playPointSound(server, teams, teamId, points);
        broadcastClaim(server, data, teams, teamId, player, slot, slotId, stack, points);
        BroadcastHelper.broadcastTeamScores(server);
        return true;
    }

    private static boolean isEligibleItem(String itemId) {
        // The database is loaded before the allowed list is scanned; an item counts only if it is
        // listed and not impossible.
        ItemDatabase.load();
        for (ItemDefinition item : ItemDatabase.getAllowedItems()) {
            if (item != null && itemId.equals(item.id()) && !"impossible".equalsIgnoreCase(item.rarity())) return true;
        }
        return false;
    }

    private static void playPointSound(MinecraftServer server, TeamData teams, UUID teamId, int points) {
        TeamData.TeamInfo team = teams.getTeams().stream().filter(candidate -> teamId.equals(candidate.id)).findFirst().orElse(null);
        if (team == null) return;

        // Pitch rises 0.06 per point from 1.02 and is capped at 1.65: 5 points gives 1.32, and 11
        // or more points hit the cap.
        float pitch = Math.min(1.65F, 1.02F + Math.max(1, points) * 0.06F);
        for (UUID memberId : team.members) {
            ServerPlayer member = ServerPlayerListUtil.getPlayer(server, memberId);
            // Offline members are skipped.
            if (member == null) continue;
            NetworkHandler.sendToPlayer(member, new PacketPlayTeamSound(
                    "minecraft:entity.experience_orb.pickup", 0.075F, pitch
            ));
            // The chime plays 0.16 above the orb pitch so the two sounds layer.
            NetworkHandler.sendToPlayer(member, new PacketPlayTeamSound(
                    "minecraft:block.amethyst_block.chime", 0.045F, pitch + 0.16F
            ));
        }
    }

    private static boolean isEligibleQuest(MinecraftServer server, BingoGameData data, String questId) {
        // Classic-only cards contain no quests, so no quest can be claimed.
        if (data.composition == CardComposition.CLASSIC_ONLY) return false;
        QuestDatabase.load();
        for (QuestDefinition quest : QuestDatabase.getEligibleQuests(server, data)) {
            if (quest != null && questId.equals(quest.id) && !"impossible".equalsIgnoreCase(quest.rarity)) return true;
        }
        return false;
    }

    private static void broadcastClaim(MinecraftServer server, BingoGameData data, TeamData teams, UUID teamId,
                                       ServerPlayer player, BingoSlot slot, String slotId, ItemStack stack, int points) {
        TeamData.TeamInfo team = teams.getTeams().stream().filter(t -> teamId.equals(t.id)).findFirst().orElse(null);
        if (team == null) return;
        String teamLabel = team.color == null ? "Team" : "Team " + team.color.getName();
        Component prefix = ComponentUtil.literal("[" + teamLabel + "] " + player.getGameProfile().name())
                .withStyle(BroadcastHelper.teamChatFormatting(team.color));

        // When goal details are hidden for this team, only a generic message goes out, with no
        // goal name or points.
        if (data.shouldHideGoalDetailsForTeam(teamId)) {
            BroadcastHelper.broadcast(server, prefix.copy().append(ComponentUtil.literal(" found a new unique goal.")));
            return;
        }

        // The raw slot id is shown when the slot has no usable name.
        String name = slot.getName() == null || slot.getName().isBlank() ? slotId : slot.getName();
        Component goal = BroadcastHelper.buildSlotChatComponent(server, teamId, slotId, name, stack);
        // Singular "point" for exactly 1, plural otherwise.
        String pointText = points == 1 ? " (+1 point)" : " (+" + points + " points)";
        BroadcastHelper.broadcastCompletionWithIcon(server, prefix.copy()
                .append(ComponentUtil.literal(" discovered "))
                .append(goal)
                .append(ComponentUtil.literal(pointText)), slotId);
    }
}
