/*
 * Draws a centred panel over the level-loading screen during the world transfer. Its title ends in
 * animated dots, and an optional second line names the current regeneration stage.
 */
package com.obrolio.jamiebingo.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The panel drawn over the level-loading screen while the game moves into its new world. */
public final class ClientStartCountdownRenderer {
    private ClientStartCountdownRenderer() {
    }

    public static void renderWorldTransfer(GuiGraphicsExtractor g, int screenWidth, int screenHeight) {
        Font font = ClientMinecraftUtil.getMinecraft().font;
        // Seconds times two, truncated, mod 3, plus one cycles through 1, 2 and 3 dots every half
        // second; at 1.2 s, 2 % 3 = 2 gives three dots.
        String title = "Preparing the bingo world" + ".".repeat(1 + (int) (ClientStartCountdown.secondsOnLoadingScreen() * 2) % 3);
        String stage = ClientStartCountdown.stage();
        // At least 200 px wide, otherwise the wider line plus 12 px of padding on each side.
        int boxWidth = Math.max(200, Math.max(font.width(title), font.width(stage)) + 24);
        // One text line needs 24 px; the stage line adds 12 more.
        int boxHeight = stage.isEmpty() ? 24 : 36;
        int x = (screenWidth - boxWidth) / 2;
        // The panel's bottom edge sits 20 px above the vertical centre.
        int y = screenHeight / 2 - boxHeight - 20;
        g.nextStratum();
        g.fill(x, y, x + boxWidth, y + boxHeight, 0xE009101C);
        g.fill(x, y, x + boxWidth, y + 1, 0xFF9BE7E1);
        // The bottom border uses the top border's colour at lower alpha.
        g.fill(x, y + boxHeight - 1, x + boxWidth, y + boxHeight, 0x709BE7E1);
        g.centeredText(font, title, screenWidth / 2, y + 8, 0xFFE5EDF6);
        if (!stage.isEmpty()) g.centeredText(font, stage, screenWidth / 2, y + 21, 0xFFB8C4D4);
    }
}
