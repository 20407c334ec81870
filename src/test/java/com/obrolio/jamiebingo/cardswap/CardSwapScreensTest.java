package com.obrolio.jamiebingo.cardswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.BingoRarityValues;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.screen.CardSwapQuestCatalogueScreen;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class CardSwapScreensTest {
    /** The catalogue's cell border colours, one per rarity. */
    private static final Set<Integer> BORDERS = Set.of(0xFFAA0000, 0xFFFF5555, 0xFFFFAA00, 0xFFCC66FF, 0xFF55AAFF, 0xFF55FF55, 0xFFB8B8B8, 0xFFFFFFFF);

    /** The number of quest cells drawn on the catalogue's first page. */
    private static int cells(TestGame game, Screen screen) {
        BufferedImage frame = game.minecraft.renderFrame(0, 0);
        int gridX = (screen.width - Math.min(590, Math.max(570, screen.width - 20))) / 2 + 14;
        int gridY = (screen.height - Math.min(306, Math.max(292, screen.height - 20))) / 2 + 58;
        int count = 0;
        for (int i = 0; i < 60; i++) {
            if (BORDERS.contains(frame.getRGB((gridX + (i % 10) * 35) * 2, (gridY + (i / 10) * 35) * 2))) count++;
        }
        return count;
    }

    @Test
    void catalogueListsTheNonCompeteQuestsAndItsSearchNarrowsThem() {
        TestGame game = new TestGame();
        CardSwapQuestCatalogueScreen screen = new CardSwapQuestCatalogueScreen(null);
        game.minecraft.setScreen(screen);

        QuestDatabase.load();
        long nonCompete = QuestDatabase.getQuests().stream().filter(q -> !"compete".equalsIgnoreCase(q.category)).count();
        assertTrue(QuestDatabase.getQuests().size() > nonCompete);
        assertEquals(Math.min(60, nonCompete), cells(game, screen));

        EditBox search = game.editBox();
        game.minecraft.click(search.getX() + 2, search.getY() + 2, 0);
        game.minecraft.type("warden");
        assertEquals(1, cells(game, screen));
        game.minecraft.type("zzz");
        assertEquals(0, cells(game, screen));
    }

    @Test
    void tooltipShowsTheRarityPointsWhileTheModeIsOn() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        data.winCondition = WinCondition.CARD_SWAP;
        data.cardSwapRarityModeEnabled = false;
        String expected = "Rarity: Rare (" + BingoRarityValues.baseValue("rare") + " pts)";
        assertFalse(tooltip(game, "minecraft:diamond").contains(expected));

        data.cardSwapRarityModeEnabled = true;
        List<String> lines = tooltip(game, "minecraft:diamond");
        assertEquals(2, lines.size());
        assertEquals(expected, lines.getLast());
        // A quest token shows its quest's rarity.
        QuestDefinition warden = QuestDatabase.getQuestById("quest.die_to_warden");
        List<String> token = Screen.getTooltipFromItem(game.minecraft, CardSwapManager.createQuestToken(warden.id)).stream().map(Component::getString).toList();
        assertEquals("Rarity: Legendary (" + BingoRarityValues.baseValue(warden.rarity) + " pts)", token.getLast());
    }

    private static List<String> tooltip(TestGame game, String itemId) {
        return Screen.getTooltipFromItem(game.minecraft, CardSwapTest.stack(itemId, 1)).stream().map(Component::getString).toList();
    }
}
