/*
 * Each method forwards its arguments unchanged to GuiGraphicsExtractorUtil and adds no checks of
 * its own.
 */
package com.obrolio.jamiebingo.util;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/** The short names the screens use for {@link GuiGraphicsExtractorUtil}. */
public final class GuiGraphicsUtil {
    private GuiGraphicsUtil() {}

    public static void item(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y) {
        GuiGraphicsExtractorUtil.renderItem(graphics, stack, x, y);
    }

    /**
     * The returned JOML matrix stack is the graphics' pose, so pushing and popping it around a
     * draw keeps a transform local.
     */
    public static Matrix3x2fStack getPose(GuiGraphicsExtractor graphics) {
        return GuiGraphicsExtractorUtil.getPose(graphics);
    }
}
