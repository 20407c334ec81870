/*
 * Exercises the Card Swap client screens inside a TestGame: the quest catalogue and its search,
 * the rarity line in item tooltips, the inventory's prep-only buttons, the builder screen's slot
 * clicks and the HUD timer during prep. Where a screen exposes no countable state, cells() renders
 * a frame and counts the catalogue cells whose corner pixel carries a rarity border colour.
 * startPrep and openBuilder reach the builder the way a player does: prep must be running before
 * the inventory key and the "Card Swap Builder" button lead there, so each builder test calls
 * startPrep first.
 */
package com.obrolio.jamiebingo.cardswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.BingoRarityValues;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.ClientCardData;
import com.obrolio.jamiebingo.client.ClientGameState;
import com.obrolio.jamiebingo.client.screen.CardSwapBuilderScreen;
import com.obrolio.jamiebingo.client.screen.CardSwapQuestCatalogueScreen;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import net.minecraft.world.inventory.Slot;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class CardSwapScreensTest {
    /** The catalogue's cell border colours, one per rarity. */
    private static final Set<Integer> BORDERS = Set.of(0xFFAA0000, 0xFFFF5555, 0xFFFFAA00, 0xFFCC66FF, 0xFF55AAFF, 0xFF55FF55, 0xFFB8B8B8, 0xFFFFFFFF);

    /** The number of quest cells drawn on the catalogue's first page. */
    private static int cells(TestGame game, Screen screen) {
        BufferedImage frame = game.minecraft.renderFrame(0, 0);
        // The panel is the screen width minus 20, clamped to 570..590 and centred, and the grid
        // starts 14 px inside it. For example, at width 854 the panel is min(590, 834) = 590, so
        // gridX = (854 - 590) / 2 + 14 = 146; the height works the same way with 292..306 and a 58
        // px offset.
        int gridX = (screen.width - Math.min(590, Math.max(570, screen.width - 20))) / 2 + 14;
        int gridY = (screen.height - Math.min(306, Math.max(292, screen.height - 20))) / 2 + 58;
        int count = 0;
        for (int i = 0; i < 60; i++) {
            // The grid is 10 columns by 6 rows with cells 35 px apart. Coordinates are doubled
            // because frames hold two image pixels per GUI pixel. A cell's top-left pixel has a
            // rarity colour only where a quest is drawn, so empty positions are not counted.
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
        // The category comparison ignores case, so "Compete" and "COMPETE" are excluded too.
        long nonCompete = QuestDatabase.getQuests().stream().filter(q -> !"compete".equalsIgnoreCase(q.category)).count();
        // This requires at least one compete quest to exist; otherwise the count below could not
        // show that any quests are filtered out.
        assertTrue(QuestDatabase.getQuests().size() > nonCompete);
        // The first page holds at most 60 cells, so a larger quest list fills the whole page.
        assertEquals(Math.min(60, nonCompete), cells(game, screen));

        EditBox search = game.editBox();
        // Clicking the box focuses it, which is required before typed keys reach it.
        game.minecraft.click(search.getX() + 2, search.getY() + 2, 0);
        game.minecraft.type("warden");
        assertEquals(1, cells(game, screen));
        // The query now contains "zzz", which matches no quest, so the grid is empty.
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
        // With the mode off, the tooltip must not contain the rarity line at all.
        assertFalse(tooltip(game, "minecraft:diamond").contains(expected));

        data.cardSwapRarityModeEnabled = true;
        List<String> lines = tooltip(game, "minecraft:diamond");
        // With the mode on, the tooltip has exactly two lines: the item name and the rarity line
        // last.
        assertEquals(2, lines.size());
        assertEquals(expected, lines.getLast());
        // A quest token shows its quest's rarity.
        QuestDefinition warden = QuestDatabase.getQuestById("quest.die_to_warden");
        // Quest tokens get their rarity from the quest definition, not from the token item.
        List<String> token = Screen.getTooltipFromItem(game.minecraft, CardSwapManager.createQuestToken(warden.id)).stream().map(Component::getString).toList();
        assertEquals("Rarity: Legendary (" + BingoRarityValues.baseValue(warden.rarity) + " pts)", token.getLast());
    }

    /** Starts Card Swap prep with a 1 minute timer and lets its first tick run. */
    private static BingoGameData startPrep(TestGame game) {
        BingoGameData data = BingoGameData.get(game.server);
        data.cardSwapPrepMinutes = 1;
        // The assertion fails the test if prep is refused.
        assertTrue(CardSwapManager.startPrep(game.server, data));
        game.tick(1);
        return data;
    }

    /** Opens the inventory with its key and clicks its map button. */
    private static CardSwapBuilderScreen openBuilder(TestGame game) {
        // 69 is the GLFW key code for E, the default inventory key.
        game.minecraft.pressKey(69);
        game.tick(1);
        game.click("Card Swap Builder");
        game.tick(1);
        // assertInstanceOf both checks the open screen and returns it cast to the builder type.
        return assertInstanceOf(CardSwapBuilderScreen.class, game.minecraft.gui.screen());
    }

    private static void clickSlot(TestGame game, CardSwapBuilderScreen screen, int index) {
        Slot slot = screen.getMenu().getSlot(index);
        // Slot coordinates are relative to the container's top-left corner, and adding 8 clicks
        // the middle of the 16 px slot.
        game.minecraft.click(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
    }

    @Test
    void hudTimerCountsThePrepDownWhileTheBuilderIsOpen() {
        TestGame game = new TestGame();
        game.join("Bob");
        BingoGameData data = startPrep(game);
        openBuilder(game);
        // By now 48 ticks have run since prep started (1 in startPrep, 2 in openBuilder, 45 here).
        // At 20 ticks a second that is 2.4 s, leaving 57.6 s of the 60, which shows as 57.
        game.tick(45);
        assertTrue(ClientGameState.timerVisible);
        assertEquals(57, ClientGameState.timerSeconds);
        // When prep ends the builder closes, on the server and on the screen.
        game.tick(1200);
        assertFalse(data.cardSwapPrepActive);
        assertNull(game.player.containerMenu);
        assertFalse(game.minecraft.gui.screen() instanceof CardSwapBuilderScreen);
    }

    @Test
    void inventoryShowsTheMapAndBookButtonsOnlyDuringPrep() {
        TestGame game = new TestGame();
        BingoGameData.get(game.server).composition = CardComposition.HYBRID_CATEGORY; // the book needs quests
        startPrep(game);
        InventoryScreen inventory = new InventoryScreen(game.minecraft.player);
        game.minecraft.setScreen(inventory);
        game.click("Quest Catalogue");
        assertInstanceOf(CardSwapQuestCatalogueScreen.class, game.minecraft.gui.screen());
        // 256 is the GLFW Escape key. Closing the catalogue returns to the same inventory instance
        // rather than a new one.
        game.minecraft.pressKey(256);
        assertSame(inventory, game.minecraft.gui.screen());
        openBuilder(game);

        // In another world, where no prep runs, neither button shows.
        TestGame next = new TestGame();
        next.tick(1);
        next.minecraft.setScreen(new InventoryScreen(next.minecraft.player));
        assertNull(next.button("Card Swap Builder"));
        assertNull(next.button("Quest Catalogue"));
    }

    @Test
    void builderScreenTakesClickedItemsIntoTheGridAndThePreviewFollows() {
        TestGame game = new TestGame();
        startPrep(game);
        game.player.getInventory().add(CardSwapTest.stack("minecraft:diamond", 1));
        game.player.getInventory().add(CardSwapTest.stack("minecraft:bread", 3));
        CardSwapBuilderScreen screen = openBuilder(game);
        // The hotbar is the menu's last row, after the grid and the three inventory rows.
        int hotbar = screen.getMenu().getBuilderSlotCount() + 27;
        // Each pair of clicks picks up a hotbar stack and drops it on a grid slot: the diamond
        // goes to grid slot 0, the bread to grid slot 6.
        clickSlot(game, screen, hotbar);
        clickSlot(game, screen, 0);
        clickSlot(game, screen, hotbar + 1);
        clickSlot(game, screen, 6);
        // The tick lets the preview card sync reach the client.
        game.tick(1);
        List<String> ids = TestGame.ids(ClientCardData.getCard());
        assertEquals("minecraft:diamond", ids.get(0));
        assertEquals("minecraft:bread", ids.get(6));
        // The whole bread stack of 3 went into the grid, so nothing remains in the inventory.
        assertTrue(game.player.getInventory().isEmpty());
        // Shift-click moves a stack into the grid's first free slot.
        game.player.getInventory().add(CardSwapTest.stack("minecraft:emerald", 2));
        Slot emeralds = screen.getMenu().getSlot(hotbar);
        // MouseButtonInfo(0, 1) is the left button with modifier 1, the GLFW shift flag. The
        // emeralds sit in the first hotbar slot because the inventory was empty.
        screen.mouseClicked(new MouseButtonEvent(screen.getGuiLeft() + emeralds.x + 8, screen.getGuiTop() + emeralds.y + 8, new MouseButtonInfo(0, 1)), false);
        // Grid slot 0 already holds the diamond, so slot 1 is the first free one, and it receives
        // both emeralds.
        assertEquals(2, screen.getMenu().getSlot(1).getItem().getCount());
        assertTrue(screen.getMenu().getCarried().isEmpty());
    }

    private static List<String> tooltip(TestGame game, String itemId) {
        // Each tooltip line becomes its plain string, so tests can compare text without styling.
        return Screen.getTooltipFromItem(game.minecraft, CardSwapTest.stack(itemId, 1)).stream().map(Component::getString).toList();
    }
}
