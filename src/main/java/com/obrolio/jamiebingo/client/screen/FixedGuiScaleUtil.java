package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.util.WindowUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The virtual GUI space that standalone screens lay themselves out in. The virtual space has the
 * window's GUI-scaled size and is drawn at scale 1, so each conversion keeps its value; the
 * screens still go through here so drawing, hover tests and clicks share one space.
 */
public final class FixedGuiScaleUtil {
    private static final float SCALE = 1.0F;

    private FixedGuiScaleUtil() {}

    /** The virtual screen width; the given width when there is no window. */
    public static int virtualWidth(Minecraft minecraft, int width) {
        int scaled = WindowUtil.getGuiScaledWidth(ClientMinecraftUtil.getWindow(minecraft));
        return scaled > 0 ? Math.round(scaled / SCALE) : width;
    }

    public static int virtualHeight(Minecraft minecraft, int height) {
        int scaled = WindowUtil.getGuiScaledHeight(ClientMinecraftUtil.getWindow(minecraft));
        return scaled > 0 ? Math.round(scaled / SCALE) : height;
    }

    /** Pushes the virtual-space pose; endScaledRender pops it. Returns the applied scale. */
    public static float beginScaledRender(GuiGraphicsExtractor graphics, Minecraft minecraft) {
        graphics.pose().pushMatrix();
        graphics.pose().scale(SCALE, SCALE);
        return SCALE;
    }

    public static void endScaledRender(GuiGraphicsExtractor graphics, float appliedScale) {
        graphics.pose().popMatrix();
    }

    public static int virtualMouseX(int mouseX, Minecraft minecraft) {
        return Math.round(mouseX / SCALE);
    }

    public static int virtualMouseY(int mouseY, Minecraft minecraft) {
        return Math.round(mouseY / SCALE);
    }

    public static double virtualDelta(double delta, Minecraft minecraft) {
        return delta / SCALE;
    }

    /** The same event with its point in virtual space. */
    public static MouseButtonEvent virtualEvent(MouseButtonEvent event, Minecraft minecraft) {
        return new MouseButtonEvent(event.x() / SCALE, event.y() / SCALE, event.buttonInfo());
    }
}
