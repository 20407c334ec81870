/*
 * Shows a blocking progress screen while an online match is prepared. Close requests do nothing,
 * and key code 41 and the inventory key are swallowed, so the player cannot dismiss it by key.
 * Each frame draws the settings lines from OnlineGenerationLockManager at reduced scale in up to
 * two columns, then centres the status lines below them.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.OnlineGenerationLockManager;
import com.obrolio.jamiebingo.client.SettingsLineRenderer;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.GuiGraphicsExtractorUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.joml.Matrix3x2fStack;

public class OnlineWorldGenerationScreen extends Screen {
    private static final class InventoryKeys {
        /**
         * Looks the inventory binding up on each key press so a rebind applies at once; -1 stands
         * in when options are missing or the lookup throws.
         */
        private static int inventoryKeyCode() {
            Minecraft minecraft = ClientMinecraftUtil.getMinecraft();
            if (minecraft == null || minecraft.options == null) {
                return -1;
            }
            try {
                return minecraft.options.keyInventory.getKey().getValue();
            } catch (Throwable ignored) {
                return -1;
            }
        }
    }

    public OnlineWorldGenerationScreen() {
        super(ComponentUtil.literal("Preparing Online Match"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Empty on purpose: close requests leave this screen in place.
     */
    @Override
    public void onClose() {
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Returning true marks the key handled, so these keys never reach the default screen
        // handling.
        if (keyCode == 41 || keyCode == InventoryKeys.inventoryKeyCode()) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.fill(0, 0, this.width, this.height, 0xD0101420);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);

        graphics.centeredText(this.font, "Preparing Online Match", this.width / 2, 36, 0xFFFFFFFF);
        int panelTop = 60;
        int panelBottom = this.height - 24;
        int panelLeft = 24;
        int panelRight = this.width - 24;
        // The panel width has a 220-pixel floor, so on very narrow windows the columns run past
        // the right margin.
        int panelWidth = Math.max(220, panelRight - panelLeft);
        // The settings block gets the panel height less 82 pixels for the status section, clamped
        // to 72–124; at height 300 the panel spans 60 to 276, 216 − 82 = 134 clamps to 124, so
        // settingsBottom is 184.
        int settingsBottom = panelTop + Math.max(72, Math.min(124, (panelBottom - panelTop) - 82));

        graphics.centeredText(this.font, "Selected Settings", this.width / 2, panelTop, 0xFFFFFFFF);
        List<String> settings = OnlineGenerationLockManager.buildSettingsLines();
        int columnGap = 18;
        int columnWidth = Math.max(120, (panelWidth - columnGap) / 2);
        int leftX = panelLeft;
        int rightX = panelLeft + columnWidth + columnGap;
        int settingsY = panelTop + 16;
        float settingsScale = 0.82f;
        int rowHeight = 10;
        // Rows per column that fit, at least 1; with settingsBottom 184 this is (184 − 76) / 10 =
        // 10.
        int maxRows = Math.max(1, (settingsBottom - settingsY) / rowHeight);
        Matrix3x2fStack pose = GuiGraphicsExtractorUtil.getPose(graphics);
        pose.pushMatrix();
        // Scaling the pose shrinks the text to 82%, so positions below are divided by the scale to
        // land at the intended unscaled coordinates.
        pose.scale(settingsScale, settingsScale);
        for (int i = 0; i < settings.size(); i++) {
            int column = i / maxRows;
            int row = i % maxRows;
            // Only two columns are drawn; with 10 rows per column, entries from index 20 on are
            // dropped.
            if (column > 1) {
                break;
            }
            int x = column == 0 ? leftX : rightX;
            int y = settingsY + (row * rowHeight);
            // For the left column, 24 / 0.82 ≈ 29.27 rounds to 29, which the 0.82 scale maps back
            // to about 24.
            int scaledX = Math.round(x / settingsScale);
            int scaledY = Math.round(y / settingsScale);
            SettingsLineRenderer.draw(graphics, this.font, scaledX, scaledY,
                    settings.get(i), false);
        }
        // Popped before the status lines so they draw at full size.
        pose.popMatrix();

        int statusTitleY = settingsBottom + 10;
        graphics.centeredText(this.font, "Generation Progress", this.width / 2, statusTitleY, 0xFFFFFFFF);
        List<String> lines = OnlineGenerationLockManager.buildStatusLines();
        int statusY = statusTitleY + 16;
        for (String line : lines) {
            graphics.centeredText(this.font, line, this.width / 2, statusY, 0xFFE6E6E6);
            statusY += 14;
        }
    }
}
