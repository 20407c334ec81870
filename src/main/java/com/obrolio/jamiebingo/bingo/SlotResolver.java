package com.obrolio.jamiebingo.bingo;

import com.obrolio.jamiebingo.ItemDefinition;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.ItemDatabase;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;

import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Turns a slot id into a card slot from the quest and item lists. */
public final class SlotResolver {
    private SlotResolver() {}

    /**
     * A quest id ("quest...") or an item id; null when neither list knows it. While a server runs in
     * this process, its game's rarity overrides replace the listed rarity.
     */
    public static BingoSlot resolveSlot(String id) {
        if (id == null || id.isBlank()) return null;
        if (id.startsWith("quest.")) {
            QuestDefinition quest = QuestDatabase.getQuestById(id);
            return quest == null ? null : new BingoSlot(quest.id, quest.name, quest.category, rarity(id, quest.rarity));
        }
        ItemDefinition item = ItemDatabase.getRawById(id);
        return item == null ? null : new BingoSlot(item.id(), item.name(), item.category(), rarity(id, item.rarity()));
    }

    private static String rarity(String id, String listed) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return listed;
        Map<String, String> overrides = BingoGameData.get(server).getRarityOverrides();
        String changed = overrides == null ? null : overrides.get(id);
        return changed == null || changed.isBlank() ? listed : BingoRarityUtil.normalize(changed);
    }
}
