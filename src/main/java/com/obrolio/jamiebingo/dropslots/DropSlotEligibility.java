/*
 * Decides whether a quest or item id is already met by any participant on a live board. It checks
 * held items, recent observed completions, custom quest progress, obtain-list requirements, level
 * and stack quests, and simultaneous-effect counts. readyQuests records the server tick when a
 * player in drop-slots mode completed a quest that has no live tile, and a completion within 40
 * ticks counts as met. inventory gives item counts by objective id for these checks.
 */
package com.obrolio.jamiebingo.dropslots;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.quest.ObtainListQuestRegistry;
import com.obrolio.jamiebingo.quest.QuestEvents;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.quest.custom.CustomQuestEvents;
import com.obrolio.jamiebingo.quest.custom.CustomQuestRegistry;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec;
import com.obrolio.jamiebingo.util.CampMapVariants;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.InventoryUtil;
import com.obrolio.jamiebingo.util.PlayerInventoryUtil;
import com.obrolio.jamiebingo.util.ServerTickUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class DropSlotEligibility {
    /**
     * Player UUID to quest id to the server tick at which the completion was seen.
     */
    private static final Map<UUID, Map<String, Long>> readyQuests = new HashMap<>();

    private DropSlotEligibility() {
    }

    public static void clear() {
        readyQuests.clear();
    }

    public static void observedComplete(ServerPlayer player, String questId) {
        // Records only in drop-slots mode, and only when the quest has no live tile, because tile
        // progress covers the other case.
        if (!DropQuestTracker.inMode(player) || DropQuestTracker.tile(player, questId) != null) {
            return;
        }
        readyQuests.computeIfAbsent(EntityUtil.getUUID(player), id -> new HashMap<>())
                .put(questId, (long) ServerTickUtil.getTickCount(EntityServerUtil.getServer(player)));
    }

    /**
     * A stack adds its full count to every objective id CampMapVariants returns for it, so a stack
     * of 5 with two ids adds 5 to each.
     */
    public static Map<String, Integer> inventory(ServerPlayer player) {
        Map<String, Integer> result = new HashMap<>();
        List<ItemStack> stacks = new ArrayList<>(InventoryUtil.getNonEquipmentItems(PlayerInventoryUtil.getInventory(player)));
        // The four armor slots and the offhand are added to the non-equipment items before
        // counting.
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFFHAND)) {
            stacks.add(player.getItemBySlot(slot));
        }
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                continue;
            }
            for (String objectiveId : CampMapVariants.objectiveIds(stack)) {
                result.merge(objectiveId, stack.getCount(), Integer::sum);
            }
        }
        return result;
    }

    public static Set<String> inventoryRequirements(ObtainListQuestRegistry.Definition definition, Map<String, Integer> inventory) {
        Set<String> satisfied = new HashSet<>();
        for (ObtainListQuestRegistry.Requirement requirement : definition.requirements()) {
            // A requirement is met when any of its accepted item ids has a count above zero.
            if (requirement.acceptedItemIds().stream().anyMatch(id -> inventory.getOrDefault(id, 0) > 0)) {
                satisfied.add(requirement.key());
            }
        }
        return satisfied;
    }

    /**
     * Returns true as soon as one participant meets the quest; players without a team or on an
     * eliminated board are skipped.
     */
    public static boolean unsafe(MinecraftServer server, BingoGameData game, String questId) {
        Map<UUID, Set<String>> teamRequirements = new HashMap<>();
        Map<UUID, Integer> customTeamProgress = new HashMap<>();
        for (ServerPlayer player : game.getParticipantPlayers(server)) {
            UUID team = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(player));
            DropSlotsState.Board board = team == null ? null : game.dropSlots.boards.get(team.toString());
            if (board == null || board.out) {
                continue;
            }
            Map<String, Integer> inventory = inventory(player);
            // Ids without the "quest." prefix are treated as item objective ids, met if anyone
            // holds one.
            if (!questId.startsWith("quest.")) {
                if (inventory.getOrDefault(questId, 0) > 0) {
                    return true;
                }
                continue;
            }
            // Far in the past without overflowing the tick difference below
            long observedAt = readyQuests.getOrDefault(EntityUtil.getUUID(player), Map.of())
                    .getOrDefault(questId, Long.MIN_VALUE / 2);
            // Observed at tick 1000 and checked at tick 1035, the gap is 35 ticks, so the quest
            // counts as met.
            if (ServerTickUtil.getTickCount(server) - observedAt <= 40L) {
                return true;
            }
            CustomQuestSpec customSpec = CustomQuestRegistry.get(questId);
            if (customSpec != null) {
                int localProgress = CustomQuestEvents.immediateProgressNow(player, customSpec);
                // Under team sync, merge returns the running team sum, so teammates at 3 and 4
                // reach 7 and pass a maximum of 6 on the second player.
                int currentProgress = game.teamSyncEnabled
                        ? customTeamProgress.merge(team, localProgress, Integer::sum)
                        : localProgress;
                if (currentProgress >= CustomQuestEvents.progressMaximum(customSpec)) {
                    return true;
                }
            }
            ObtainListQuestRegistry.Definition definition = ObtainListQuestRegistry.get(questId);
            // Obtain quests without a registered definition fall back to a candidate definition.
            if (definition == null && questId.startsWith("quest.obtain_")) {
                definition = ObtainListQuestRegistry.candidateDefinition(questId);
            }
            if (definition != null) {
                Set<String> satisfied = inventoryRequirements(definition, inventory);
                int required = Optional.ofNullable(QuestTracker.getQuestMax(questId))
                        .orElse(definition.requirements().size());
                // With team sync the set is shared by all of a team's players across iterations;
                // otherwise each player is checked alone. The required > 0 guard stops an empty
                // target from counting as met.
                Set<String> total = game.teamSyncEnabled
                        ? teamRequirements.computeIfAbsent(team, ignored -> new HashSet<>())
                        : new HashSet<>();
                total.addAll(satisfied);
                if (required > 0 && total.size() >= required) {
                    return true;
                }
            }
            if (questId.startsWith("quest.reach_level_")
                    || questId.startsWith("quest.obtain_64_")
                    || questId.equals("quest.fill_a_bundle_with_16_bundles")) {
                Integer required = QuestTracker.getQuestMax(questId);
                if (required != null && QuestTracker.getRawPlayerProgressForQuest(player, questId) >= required) {
                    return true;
                }
            }
            if (ObtainListQuestRegistry.isSimultaneousQuest(questId)) {
                Integer required = QuestTracker.getQuestMax(questId);
                // Ids containing status_effects compare active effects; other simultaneous quests
                // compare unique leashed mob types.
                int count = questId.contains("status_effects")
                        ? player.getActiveEffects().size()
                        : QuestEvents.getUniqueLeashedTypeCount(player);
                if (required != null && count >= required) {
                    return true;
                }
            }
        }
        return false;
    }
}
