/*
 * Tests the Unique mode history screen. A client request packet makes the server send the team's
 * discoveries, which open UniqueHistoryScreen. Its sort, player filter and search are then driven
 * by clicks and typing, and checked by sampling the first cell's border colour from a rendered
 * frame. Outside Unique mode the same request opens nothing and sends no history packet.
 */
package com.obrolio.jamiebingo.unique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.client.ClientKeybinds;
import com.obrolio.jamiebingo.client.screen.UniqueHistoryScreen;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketRequestUniqueHistory;
import com.obrolio.jamiebingo.network.packet.PacketUniqueHistory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class UniqueHistoryTest {
    /**
     * ARGB border colours the screen draws around rare and common entries.
     */
    private static final int RARE = 0xFF55AAFF;
    private static final int COMMON = 0xFFB8B8B8;

    @Test
    void historyRequestOpensTheTeamsDiscoveries() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        UniqueModeTest.startUniqueGame(game, true);
        UniqueModeManager.tryAwardItem(game.player, "minecraft:diamond", ItemStack.EMPTY);
        UniqueModeManager.tryAwardItem(game.player, "minecraft:stone_axe", ItemStack.EMPTY);
        // Bob's golden apple is expected to stay out of the local player's history.
        UniqueModeManager.tryAwardItem(bob, "minecraft:golden_apple", ItemStack.EMPTY);

        NetworkHandler.sendToServer(new PacketRequestUniqueHistory());
        game.tick(1);

        Screen screen = assertInstanceOf(UniqueHistoryScreen.class, game.minecraft.gui.screen());
        // Newest first: the common stone axe, then (sorted by rarity) the rare diamond.
        assertEquals(COMMON, firstCellBorder(game, screen));
        // The first ">" button cycles the sort mode.
        clickButton(game, screen, ">", 0);
        assertEquals("Sort: Rarity", game.label("Sort: "));
        assertEquals(RARE, firstCellBorder(game, screen));
        // Only the team's own finder is offered as a filter (Bob's discovery is not in the history).
        clickButton(game, screen, ">", 1);
        assertEquals("Player: Tester", game.label("Player: "));
        clickButton(game, screen, ">", 1);
        assertEquals("Player: All", game.label("Player: "));

        // Typing into the search box keeps the screen open and filters it; unfocused, E closes it.
        EditBox search = game.editBox();
        // Clicking just inside the box focuses it, so the typed text goes to the search instead of
        // closing the screen.
        game.minecraft.click(search.getX() + 2, search.getY() + 2, 0);
        game.minecraft.type("stone");
        assertEquals(COMMON, firstCellBorder(game, screen));
        search.setFocused(false);
        // The fullscreen-card keybind must be registered among the options' key mappings.
        assertTrue(Arrays.asList(game.minecraft.options.keyMappings).contains(ClientKeybinds.TOGGLE_FULLSCREEN_CARD));
        // Key code 69 is E in GLFW; with the search unfocused it closes the screen.
        game.minecraft.pressKey(69);
        assertNull(game.minecraft.gui.screen());
    }

    @Test
    void historyRequestDoesNothingOutsideUniqueMode() {
        TestGame game = new TestGame();
        game.play();

        NetworkHandler.sendToServer(new PacketRequestUniqueHistory());
        game.tick(1);

        assertNull(game.minecraft.gui.screen());
        assertTrue(TestGame.received(game.player, PacketUniqueHistory.class).isEmpty());
    }

    /** The colour of the top-left border pixel of the first history cell as drawn. */
    private static int firstCellBorder(TestGame game, Screen screen) {
        // Panel size is clamped to 300-560 by 180-272 of the screen less 12. On a 427 x 240
        // screen: width min(560, 415) = 415, height min(272, 228) = 228, so gridX = (427 - 415) /
        // 2 + 12 = 18 and gridY = (240 - 228) / 2 + 56 = 62. The frame is sampled at twice these
        // coordinates, at (36, 124).
        int panelWidth = Math.max(300, Math.min(560, screen.width - 12));
        int panelHeight = Math.max(180, Math.min(272, screen.height - 12));
        int gridX = (screen.width - panelWidth) / 2 + 12;
        int gridY = (screen.height - panelHeight) / 2 + 56;
        return game.minecraft.renderFrame(0, 0).getRGB(gridX * 2, gridY * 2);
    }

    private static void clickButton(TestGame game, Screen screen, String message, int index) {
        // Takes the index-th child, in screen order, that is a Button whose text equals the
        // message exactly, and clicks one pixel inside its top-left corner.
        Button button = screen.children().stream().filter(c -> c instanceof Button b && b.getMessage().getString().equals(message))
                .map(Button.class::cast).toList().get(index);
        game.minecraft.click(button.getX() + 1, button.getY() + 1, 0);
    }
}
