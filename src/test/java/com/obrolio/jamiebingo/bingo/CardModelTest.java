/*
 * Tests card generation and the custom quest registry. The first three tests call
 * ConfigurableCardGenerator on a bare BingoGameData with seeded Random values: they check that a
 * seed repeats its card, that blacklisted ids are kept out, that difficulty weights set the
 * rarities, and that the quest percentage sets the mix of quests and items. The last test saves
 * quest packs, loads them back, applies them, and checks through SlotResolver and QuestDatabase
 * what became resolvable before it clears them again.
 */
package com.obrolio.jamiebingo.bingo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPack;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPackStore;
import com.obrolio.jamiebingo.quest.custom.CustomQuestRegistry;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec;
import org.junit.jupiter.api.Test;

class CardModelTest {
    /**
     * Reads slot ids row by row. It expects every cell to be filled, since a null slot would throw
     * here.
     */
    private static List<String> ids(BingoCard card) {
        List<String> ids = new ArrayList<>();
        for (int y = 0; y < card.getSize(); y++) {
            for (int x = 0; x < card.getSize(); x++) ids.add(card.getSlot(x, y).getId());
        }
        return ids;
    }

    @Test
    void sameSeedGivesSameCardAndBlacklistedGoalsNeverAppear() {
        BingoGameData data = new BingoGameData();
        BingoCard first = ConfigurableCardGenerator.generate(5, "normal", CardComposition.CLASSIC_ONLY, 0, null, data, Set.of(), new Random(42));
        BingoCard again = ConfigurableCardGenerator.generate(5, "normal", CardComposition.CLASSIC_ONLY, 0, null, data, Set.of(), new Random(42));
        // Two generators seeded 42 must give the same ids in the same order.
        assertEquals(ids(first), ids(again));
        // Twenty-five distinct ids means no goal repeats on the 5x5 card.
        assertEquals(25, Set.copyOf(ids(first)).size());

        String banned = ids(first).getFirst();
        // With the first goal of that card banned, twenty seeds are checked and none of them draws
        // it.
        for (long seed = 0; seed < 20; seed++) {
            BingoCard card = ConfigurableCardGenerator.generate(5, "normal", CardComposition.CLASSIC_ONLY, 0, null, data, Set.of(banned), new Random(seed));
            assertFalse(ids(card).contains(banned));
        }
    }

    @Test
    void difficultyWeightsDecideTheRarities() {
        BingoGameData data = new BingoGameData();
        // Custom weights 0,0,0,0,0,1 put all the weight on the sixth rarity, so all 16 cells are
        // mythic.
        BingoCard mythic = ConfigurableCardGenerator.generate(4, "custom:0,0,0,0,0,1", CardComposition.CLASSIC_ONLY, 0, null, data, Set.of(), new Random(1));
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) assertEquals("mythic", mythic.getSlot(x, y).getRarity());
        }
        BingoCard easy = ConfigurableCardGenerator.generate(5, "easy", CardComposition.CLASSIC_ONLY, 0, null, data, Set.of(), new Random(2));
        for (String id : ids(easy)) {
            // Each rarity is looked up again through SlotResolver by id, not read from the card's
            // slot.
            String rarity = SlotResolver.resolveSlot(id).getRarity();
            assertFalse(rarity.equals("legendary") || rarity.equals("mythic"), id + " is " + rarity);
        }
        // With every weight zero nothing can be drawn, so there is no card.
        assertNull(ConfigurableCardGenerator.generate(2, "custom:0,0,0,0,0,0", CardComposition.CLASSIC_ONLY, 0, null, data, Set.of(), new Random(3)));
    }

    @Test
    void hybridCardTakesQuestsByTheQuestPercentage() {
        BingoGameData data = new BingoGameData();
        // Both cards use seed 5. At 100 percent every id is a quest, and at 0 none is.
        BingoCard quests = ConfigurableCardGenerator.generate(3, "normal", CardComposition.HYBRID_CATEGORY, 100, null, data, Set.of(), new Random(5));
        BingoCard items = ConfigurableCardGenerator.generate(3, "normal", CardComposition.HYBRID_CATEGORY, 0, null, data, Set.of(), new Random(5));
        assertTrue(ids(quests).stream().allMatch(id -> id.startsWith("quest.")));
        assertTrue(ids(items).stream().noneMatch(id -> id.startsWith("quest.")));
    }

    @Test
    void savedPackIsAppliedAndItsDisabledQuestsAreDropped() {
        new TestGame();
        CustomQuestSpec enabled = new CustomQuestSpec("quest.custom.dig", "Dig Deep", "", "rare", "custom",
                CustomQuestSpec.Action.BREAK, "minecraft:stone", 3, List.of());
        CustomQuestSpec disabled = new CustomQuestSpec("quest.custom.off", "Turned Off", "", "common", "custom",
                CustomQuestSpec.Action.JUMP, "", 5, CustomQuestSpec.TargetGroup.SPECIFIC, false, false, List.of());
        // Saves two packs: an enabled one holding an enabled quest and a disabled quest, and a
        // disabled one holding a third quest.
        CustomQuestPackStore.save(List.of(new CustomQuestPack("Mine", true, List.of(enabled, disabled)),
                new CustomQuestPack("Off pack", false, List.of(new CustomQuestSpec("quest.custom.other", "Other", "", "common", "custom",
                        CustomQuestSpec.Action.JUMP, "", 1, List.of())))));

        // The packs are loaded back from storage before being applied, so the save and load round
        // trip is tested as well.
        CustomQuestRegistry.applyPacks(CustomQuestPackStore.load());

        BingoSlot slot = SlotResolver.resolveSlot("quest.custom.dig");
        assertNotNull(slot);
        assertEquals("Dig Deep", slot.getName());
        // The description is built from the spec's action, count and target: Break, 3,
        // minecraft:stone.
        assertEquals("Custom quest: Break 3 minecraft:stone", QuestDatabase.getQuestById("quest.custom.dig").extra);
        // Neither the disabled quest nor the quest in the disabled pack is registered.
        assertNull(QuestDatabase.getQuestById("quest.custom.off"));
        assertNull(SlotResolver.resolveSlot("quest.custom.other"));

        // Applying null clears the packs, so the custom quest no longer resolves and later tests
        // start without it.
        CustomQuestRegistry.applyPacks(null);
        assertNull(SlotResolver.resolveSlot("quest.custom.dig"));
    }
}
