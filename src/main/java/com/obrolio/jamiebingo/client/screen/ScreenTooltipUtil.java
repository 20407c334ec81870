/*
 * Draws text lines as a tooltip box. Each line is first word-wrapped, the box is sized to the
 * widest wrapped line, and it is placed right of and above the mouse, moving to the left side when
 * it would pass the right edge. It is then clamped to stay on screen vertically. The first wrapped
 * line is drawn white and the rest grey.
 */
package com.obrolio.jamiebingo.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Draws a tooltip box of text lines beside the mouse, kept inside the screen. */
public final class ScreenTooltipUtil {
    private ScreenTooltipUtil() {}

    public static void drawComponentTooltip(GuiGraphicsExtractor graphics, Font font, List<Component> lines,
                                            int mouseX, int mouseY, int screenWidth, int screenHeight, int maxWidth) {
        if (graphics == null || font == null || lines == null || lines.isEmpty()) return;
        List<String> wrapped = new ArrayList<>();
        // A null line becomes an empty one, and the wrap width is at least 20.
        for (Component line : lines) wrapped.addAll(wrap(font, line == null ? "" : line.getString(), Math.max(20, maxWidth)));
        int textWidth = 0;
        for (String line : wrapped) textWidth = Math.max(textWidth, font.width(line));
        // Boxes have 4 pixels of padding per side. With lineHeight 9, three lines give a box 3 *
        // 10 + 6 = 36 pixels high.
        int lineStep = font.lineHeight + 1;
        int boxWidth = textWidth + 8;
        int boxHeight = wrapped.size() * lineStep + 6;
        int x = mouseX + 12;
        int y = mouseY - 12;
        // Math.max(0, ...) pins the box to the left edge when it fits on neither side.
        if (x + boxWidth > screenWidth) x = Math.max(0, mouseX - 12 - boxWidth);
        if (y + boxHeight > screenHeight) y = screenHeight - boxHeight;
        // The top clamp comes last, so a box taller than the screen starts at y 0.
        if (y < 0) y = 0;
        graphics.nextStratum();
        graphics.fill(x, y, x + boxWidth, y + boxHeight, 0xF0100010);
        // One-pixel bands form the top and bottom border.
        graphics.fill(x, y, x + boxWidth, y + 1, 0xFF5000FF);
        graphics.fill(x, y + boxHeight - 1, x + boxWidth, y + boxHeight, 0xFF28007F);
        int textY = y + 4;
        for (int i = 0; i < wrapped.size(); i++) {
            graphics.text(font, wrapped.get(i), x + 4, textY, i == 0 ? 0xFFFFFFFF : 0xFFC8C8C8);
            textY += lineStep;
        }
    }

    /** Splits a line at spaces so that each part fits the width (a single long word stays whole). */
    private static List<String> wrap(Font font, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // With the limit -1, split keeps trailing empty words, so double or trailing spaces are
        // kept in the wrapped text.
        for (String word : text.split(" ", -1)) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            // A word is only moved to a new line when the current line is not empty, so a first
            // word wider than maxWidth stays whole on its own line.
            if (!current.isEmpty() && font.width(candidate) > maxWidth) {
                out.add(current.toString());
                current = new StringBuilder(word);
            } else {
                current = new StringBuilder(candidate);
            }
        }
        // Always adds the last line, so empty text still yields one empty line.
        out.add(current.toString());
        return out;
    }
}
