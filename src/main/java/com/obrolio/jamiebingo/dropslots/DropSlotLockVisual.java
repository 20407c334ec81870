/*
 * Draws a locked-slot overlay over one cell: a dark translucent shade, solid white top and bottom
 * borders with dashed sides, a padlock built from filled rectangles, and a small "LOCK" caption,
 * all sized from cell.
 */
package com.obrolio.jamiebingo.dropslots;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class DropSlotLockVisual {
    private DropSlotLockVisual() {
    }

    public static void draw(GuiGraphicsExtractor g, Font font, int slotX, int slotY, int cell) {
        int right = slotX + cell;
        int bottom = slotY + cell;
        int border = 0xFFF4F6F8;
        int shade = 0xB5090C12;
        g.fill(slotX, slotY, right, bottom, shade);
        // Border thickness is cell/18, at least 1 px.
        int glyph = Math.max(1, cell / 18);
        g.fill(slotX, slotY, right, slotY + glyph, border);
        g.fill(slotX, bottom - glyph, right, bottom, border);
        // Side dashes are 2 px tall, every max(3, cell/6) px, clipped at the cell bottom.
        for (int y = 0; y < cell; y += Math.max(3, cell / 6)) {
            g.fill(slotX, slotY + y, slotX + glyph, Math.min(bottom, slotY + y + 2), border);
            g.fill(right - glyph, slotY + y, right, Math.min(bottom, slotY + y + 2), border);
        }

        // With cell 36: shackle 18, stroke 3, shackleTop at slotY+5, shackleBottom at slotY+14,
        // and the lock body ending at slotY+23.
        int shackle = Math.max(3, cell / 2);
        int centerX = slotX + cell / 2;
        int shackleTop = slotY + Math.max(1, cell / 7);
        int stroke = Math.max(1, shackle / 6);
        int left = centerX - shackle / 2;
        int shackleRight = left + shackle;
        int shackleBottom = shackleTop + shackle / 2;
        int lockBottom = Math.min(bottom - 2, shackleBottom + shackle / 2);
        // Top bar and two legs of the shackle, inset by one stroke; the body below spans the full
        // shackle width, with a dark keyhole slot in its centre.
        g.fill(left + stroke, shackleTop, shackleRight - stroke, shackleTop + stroke, border);
        g.fill(left + stroke, shackleTop, left + stroke * 2, shackleBottom + stroke, border);
        g.fill(shackleRight - stroke * 2, shackleTop, shackleRight - stroke,
                shackleBottom + stroke, border);
        g.fill(left, shackleBottom, shackleRight, lockBottom, border);
        g.fill(centerX, shackleBottom + stroke, centerX + stroke,
                Math.min(lockBottom, shackleBottom + stroke * 3), 0xFF090C12);

        String text = "LOCK";
        // Uses the smaller of a scale that fits the text in cell minus 2 px and cell/45; with cell
        // 18 and a 24 px text, 0.667 versus 0.4 gives 0.4.
        float scale = Math.max(0.01F, Math.min((cell - 2.0F) / font.width(text),
                cell / 45.0F));
        g.pose().pushMatrix();
        try {
            // Centres the caption horizontally and places its 9 px line, scaled, 2 px above the
            // cell bottom.
            g.pose().translate(slotX + cell / 2.0F,
                    slotY + cell - 2 - 9.0F * scale);
            g.pose().scale(scale, scale);
            g.text(font, text, -font.width(text) / 2, 0, border, false);
        } finally {
            g.pose().popMatrix();
        }
    }
}
