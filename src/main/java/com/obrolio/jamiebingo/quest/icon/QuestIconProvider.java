package com.obrolio.jamiebingo.quest.icon;

import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import net.minecraft.world.item.ItemStack;

/** Builds a quest's icon from its texture key. */
public final class QuestIconProvider {
    private QuestIconProvider() {}

    /**
     * The icon of a known quest: the item its texture names (a texture naming another quest uses
     * that quest's texture), or no main icon when the texture is not an item, such as "zombie
     * texture". Null for item slots and unknown quests.
     */
    public static QuestIconData iconFor(BingoSlot slot) {
        if (slot == null || slot.getId() == null || !slot.getId().startsWith("quest.")) return null;
        QuestDefinition quest = QuestDatabase.getQuestById(slot.getId());
        if (quest == null) return null;
        String texture = quest.texture;
        if (texture != null && texture.startsWith("quest.")) {
            QuestDefinition named = QuestDatabase.getQuestById(texture);
            texture = named == null ? null : named.texture;
        }
        ItemStack main = texture == null || texture.isBlank() || texture.contains(" ") ? ItemStack.EMPTY : ItemLookupUtil.stack(texture.trim());
        return new QuestIconData(main.isEmpty() ? null : main, null, null, null, quest.id.startsWith("quest.custom."));
    }

    public static boolean isCustomQuestIcon(QuestIconData icon) {
        return icon != null && icon.custom;
    }
}
