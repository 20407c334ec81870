package com.obrolio.jamiebingo.client;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws one "Key: Value" settings line: the key in a muted colour, the value green when it is on,
 * red when it is off, white otherwise. A line without a colon is drawn whole in white.
 */
public final class SettingsLineRenderer {
    private static final int KEY_COLOR = 0xFFBFD1E7;
    private static final int VALUE_COLOR = 0xFFFFFFFF;
    private static final int ON_COLOR = 0xFF7CFC7C;
    private static final int OFF_COLOR = 0xFFFF7C7C;

    private SettingsLineRenderer() {}

    public static void draw(GuiGraphicsExtractor g, Font font, int x, int y, String line, boolean shadow) {
        if (g == null || font == null || line == null || line.isEmpty()) return;
        int colon = line.indexOf(':');
        if (colon < 0) {
            g.text(font, line, x, y, VALUE_COLOR, shadow);
            return;
        }
        String key = line.substring(0, colon + 1);
        String value = line.substring(colon + 1);
        g.text(font, key, x, y, KEY_COLOR, shadow);
        g.text(font, value, x + font.width(key), y, valueColor(value), shadow);
    }

    private static int valueColor(String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.equals("on") || v.equals("enabled") || v.equals("true")) return ON_COLOR;
        if (v.equals("off") || v.equals("disabled") || v.equals("false")) return OFF_COLOR;
        return VALUE_COLOR;
    }
}
