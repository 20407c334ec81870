/*
 * Reads GUI size and the pose stack by scanning the graphics object's public no-argument methods,
 * matching them by return type and, for sizes, by name fragment, and it draws items with null
 * checks.
 */
package com.obrolio.jamiebingo.util;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;

import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Helpers for GuiGraphicsExtractor: gui width/height and pose are looked up
 * reflectively, falling back to the window size or a fresh stack.
 */
public final class GuiGraphicsExtractorUtil {

    private GuiGraphicsExtractorUtil() {}

    public static int getGuiWidth(GuiGraphicsExtractor g) {
        if (g == null) return 0;
        Integer v = invokeInt(g, "guiWidth");
        if (v != null) return v;
        // The scaled window width is used when no matching method answers; a non-positive value
        // becomes 0.
        int sw = WindowUtil.getGuiScaledWidth(ClientMinecraftUtil.getWindow(ClientMinecraftUtil.getMinecraft()));
        return sw > 0 ? sw : 0;
    }

    public static int getGuiHeight(GuiGraphicsExtractor g) {
        if (g == null) return 0;
        Integer v = invokeInt(g, "guiHeight");
        if (v != null) return v;
        // Same fallback for height, also clamped to 0.
        int sh = WindowUtil.getGuiScaledHeight(ClientMinecraftUtil.getWindow(ClientMinecraftUtil.getMinecraft()));
        return sh > 0 ? sh : 0;
    }

    /** Best-effort access to the 2D transform stack used by the extractor. */
    public static Matrix3x2fStack getPose(GuiGraphicsExtractor g) {
        // The fallback is a new stack with room for 4 entries; transforms pushed onto it affect no
        // drawing.
        if (g == null) return new Matrix3x2fStack(4);
        try {
            for (Method m : g.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                // The first public no-argument method returning this stack type wins, in whatever
                // order getMethods lists them.
                if (Matrix3x2fStack.class.isAssignableFrom(m.getReturnType())) {
                    Object out = m.invoke(g);
                    if (out instanceof Matrix3x2fStack stack) return stack;
                }
            }
        } catch (Throwable ignored) {}
        return new Matrix3x2fStack(4);
    }

    /**
     * Renders the item; does nothing if graphics or stack is null.
     */
    public static void renderItem(GuiGraphicsExtractor g, ItemStack stack, int x, int y) {
        if (g == null || stack == null) return;
        g.item(stack, x, y);
    }

    // ---------- Reflection helpers ----------

    private static Integer invokeInt(GuiGraphicsExtractor g, String nameContains) {
        try {
            for (Method m : g.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                Class<?> rt = m.getReturnType();
                if (rt != int.class && rt != Integer.class) continue;
                String n = m.getName().toLowerCase();
                // Case-insensitive substring match, so "guiWidth" also matches a method named
                // getGuiWidth; the first match that returns a number is used.
                if (!n.contains(nameContains.toLowerCase())) continue;
                Object out = m.invoke(g);
                // A null result is skipped and the scan continues with later methods.
                if (out instanceof Number num) return num.intValue();
            }
        } catch (Throwable ignored) {}
        // Null tells the caller to use its window-size fallback.
        return null;
    }
}
