/*
 * Draws the texture icon for a drop-slot modifier at a given size.
 */
package com.obrolio.jamiebingo.dropslots;

import com.obrolio.jamiebingo.util.IdUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

public final class DropSlotModifierIcons {
    private DropSlotModifierIcons() {
    }

    /**
     * A third of the cell, capped at 12 and at least 1: cell 30 gives 10, cell 60 gives 12.
     */
    public static int size(int cell) {
        return Math.max(1, Math.min(12, cell / 3));
    }

    public static void draw(GuiGraphicsExtractor g, int x, int y, int size,
                            DropSlotsState.Modifier modifier) {
        String name = switch (modifier) {
            case LOCKED -> "locked";
            case PLUS_ONE -> "plus_one";
            case MINUS_ONE -> "minus_one";
            default -> null;
        };
        // Modifiers other than the three named ones have no icon and draw nothing.
        if (name == null) return;
        // The whole 16×16 texture is scaled into a size×size square.
        g.blit(RenderPipelines.GUI_TEXTURED,
                IdUtil.id("jamiebingo:textures/gui/drop_slots/" + name + ".png"),
                x, y, 0f, 0f, size, size, 16, 16, 16, 16);
    }
}
