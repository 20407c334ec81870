// Stand-in for the host class net.minecraft.client.gui.Font, not the real one: a plain AWT sans-serif
// font sized to the host's 9-pixel line; widths come from the AWT font metrics.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class Font {
    /** Baseline offset from the top of a line, in GUI pixels. */
    static final int BASELINE = 7;

    public final int lineHeight = 9;
    private java.awt.Font awtFont;
    private FontMetrics metrics;

    public int width(String text) {
        if (text == null || text.isEmpty()) return 0;
        return metrics().stringWidth(text);
    }

    java.awt.Font awtFont() {
        metrics();
        return awtFont;
    }

    private synchronized FontMetrics metrics() {
        if (metrics == null) {
            awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
            Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            applyHints(g);
            metrics = g.getFontMetrics(awtFont);
            g.dispose();
        }
        return metrics;
    }

    /** The text hints used both for measuring and drawing, so widths match what is drawn. */
    static void applyHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }
}
