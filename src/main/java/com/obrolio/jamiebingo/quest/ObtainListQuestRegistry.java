package com.obrolio.jamiebingo.quest;

import com.obrolio.jamiebingo.dropslots.DropSlotEligibility;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Quests that are met by a list of requirements: each requirement has a key and the item ids that
 * satisfy it when held (none for requirements met by an action, such as sleeping in a bed).
 */
public final class ObtainListQuestRegistry {
    public record Requirement(String key, List<String> acceptedItemIds) {}

    /**
     * visibleList: progress shows as the number of requirements met. simultaneous: the
     * requirements must all hold at one moment.
     */
    public record Definition(String questId, List<Requirement> requirements, boolean visibleList, boolean simultaneous) {}

    private static final Map<String, Definition> DEFINITIONS = Map.of(
            "quest.sit_in_4_unique_ways", actions("quest.sit_in_4_unique_ways",
                    "minecraft:cushion", "minecraft:boat", "minecraft:minecart", "minecraft:rideable_mob"),
            "quest.sleep_in_both_bed_types", actions("quest.sleep_in_both_bed_types",
                    "minecraft:straw_bed", "minecraft:regular_bed"),
            "quest.kill_all_raid_mobs", actions("quest.kill_all_raid_mobs", "minecraft:pillager",
                    "minecraft:vindicator", "minecraft:evoker", "minecraft:witch", "minecraft:ravager", "minecraft:illusioner"));

    private ObtainListQuestRegistry() {}

    public static Definition get(String questId) {
        return questId == null ? null : DEFINITIONS.get(questId);
    }

    /**
     * The list an "obtain" quest would have when it has none of its own: "quest.obtain_[count_]item"
     * needs that item. Null when the id names no registered item.
     */
    public static Definition candidateDefinition(String questId) {
        if (questId == null || !questId.startsWith("quest.obtain_")) return null;
        String item = questId.substring("quest.obtain_".length()).replaceFirst("^\\d+_", "");
        Identifier id = Identifier.tryParse("minecraft:" + item);
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) return null;
        return new Definition(questId, List.of(new Requirement(id.toString(), List.of(id.toString()))), false, false);
    }

    public static boolean isSimultaneousQuest(String questId) {
        Definition definition = get(questId);
        return definition != null && definition.simultaneous();
    }

    public static boolean hasVisibleProgressList(String questId) {
        Definition definition = get(questId);
        return definition != null && definition.visibleList();
    }

    /**
     * A custom OBTAIN quest with several TARGET code words and no connector is an obtain list of
     * those targets: the targets held now are recorded, and the quest completes when its amount
     * of them has been held. Returns whether the quest was taken here.
     */
    public static boolean observeCustomInventory(ServerPlayer player, CustomQuestSpec quest) {
        if (quest.action() != CustomQuestSpec.Action.OBTAIN
                || quest.codeWords().stream().anyMatch(word -> "CONNECTOR".equals(word.kind()))) return false;
        List<Requirement> requirements = new ArrayList<>();
        for (CustomQuestSpec.CodeWord word : quest.codeWords()) {
            String target = word.value().trim().toLowerCase(Locale.ROOT);
            if (!"TARGET".equals(word.kind()) || target.isEmpty()) continue;
            String id = target.contains(":") ? target : "minecraft:" + target;
            requirements.add(new Requirement(id, List.of(id)));
        }
        if (requirements.size() < 2) return false;
        Definition list = new Definition(quest.id(), requirements, true, false);
        QuestTracker.recordObtainedRequirements(player, quest.id(),
                DropSlotEligibility.inventoryRequirements(list, DropSlotEligibility.inventory(player)));
        return true;
    }

    private static Definition actions(String questId, String... keys) {
        List<Requirement> requirements = new ArrayList<>();
        for (String key : keys) requirements.add(new Requirement(key, List.of()));
        return new Definition(questId, List.copyOf(requirements), true, false);
    }
}
