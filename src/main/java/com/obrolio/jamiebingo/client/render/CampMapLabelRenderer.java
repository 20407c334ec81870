/*
 * Draws a small text badge over an abandoned camp map item, using the label lines that
 * CampMapVariants gives for the map's objective id. The label is right-aligned, shrunk to fit, and
 * drawn on a new stratum inside a pushed pose that is always popped.
 */
package com.obrolio.jamiebingo.client.render;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.util.CampMapVariants;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;

public final class CampMapLabelRenderer {
    private CampMapLabelRenderer() {}

    public static void render(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y) {
        if (stack.isEmpty() || !stack.is(Items.ABANDONED_CAMP_MAP)) return;
        List<String> lines = CampMapVariants.labelLines(CampMapVariants.objectiveId(stack));
        if (lines.isEmpty()) return;
        Font font = ClientMinecraftUtil.getMinecraft().font;
        int textWidth = lines.stream().mapToInt(font::width).max().orElse(1);
        // The scale is capped at 0.5 and shrinks so the padded label stays 14 px wide: text width
        // 24 gives min(0.5, 14/28) = 0.5, and text width 52 gives 14/56 = 0.25.
        float scale = Math.min(0.5F, 14.0F / (textWidth + 4));

        graphics.nextStratum();
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            float scaledWidth = (textWidth + 4) * scale;
            // Subtracting the scaled width right-aligns the label, so its right edge always sits
            // at x + 15.5.
            pose.translate(x + 15.5F - scaledWidth, y + 0.5F);
            pose.scale(scale, scale);
            graphics.fill(0, 0, textWidth + 4, lines.size() * font.lineHeight + 2, 0xED101923);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                graphics.text(font, line, textWidth + 2 - font.width(line), 1 + i * font.lineHeight, 0xFFFFFFFF, false);
            }
        } finally {
            pose.popMatrix();
        }
    }
}
