/*
 * Reads the GUI-scaled width and height of a window through two static helpers.
 */
package com.obrolio.jamiebingo.util;

import com.mojang.blaze3d.platform.Window;

/** Null-safe window sizes; 0 when there is no window. */
public final class WindowUtil {
    /**
     * The private constructor keeps this static helper class from being instantiated elsewhere.
     */
    private WindowUtil() {}

    public static int getGuiScaledWidth(Window window) {
        return window == null ? 0 : window.getGuiScaledWidth();
    }

    public static int getGuiScaledHeight(Window window) {
        return window == null ? 0 : window.getGuiScaledHeight();
    }
}
