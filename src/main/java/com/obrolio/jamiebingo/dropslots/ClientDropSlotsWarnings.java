/*
 * Draws client-side warning overlays on a drop-slots board. drawEdges outlines columns that are
 * full or one short of full with animated stripes, and frames the whole board when lethalNextDrop
 * is true with three seconds or less left. draw highlights the column that gets the next drop,
 * writes a label above the board and, when the drop is lethal, plays a repeating bass-note alarm.
 * Both methods turn tick counters into seconds at 20 ticks per second and animate from the
 * nanosecond clock passed in as now. The static lastAlarm is shared across calls to space out the
 * alarm, and it is reset whenever no lethal warning is shown.
 */
package com.obrolio.jamiebingo.dropslots;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.util.SoundManagerUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

public final class ClientDropSlotsWarnings {
    /**
     * Time of the last alarm, in the same nanosecond units as now; resetting it to 0 keeps an old
     * alarm time from holding back the next lethal warning.
     */
    private static long lastAlarm;

    private ClientDropSlotsWarnings() {
    }

    static void drawEdges(GuiGraphicsExtractor g, DropSlotsState s, DropSlotsState.Board b,
            int x0, int y0, int cell, long now) {
        // Nothing is drawn until the game has started, or once it has finished, has no board, or
        // the board is out.
        if (!s.started || s.finished || b == null || b.out) return;

        int bw = s.width * cell;
        int bh = s.height * cell;
        double sec = now / 1_000_000_000.0D;
        // nextDrop and elapsed are in ticks, so 50 ticks left gives 2.5 seconds; the value is
        // clamped at 0 once the drop is due.
        double remaining = Math.max(0.0D, (s.nextDrop - s.elapsed) / 20.0D);
        boolean overloaded = s.lethalNextDrop(b);
        boolean critical = overloaded && remaining <= 3.0D;
        // Pulse rate in radians per second: 14 when critical, 7 when only overloaded, 3 otherwise.
        double speed = critical ? 14.0D : overloaded ? 7.0D : 3.0D;
        // wave stays in 0..1, so edgeAlpha swings between 155 and 245.
        double wave = 0.5D + 0.5D * Math.sin(sec * speed);
        int edgeAlpha = (int)(155.0D + 90.0D * wave);
        int color = edgeAlpha << 24 | 0x00FF3939;

        // Clips every stripe to the board rectangle; the finally block turns clipping off even if
        // a fill throws.
        g.enableScissor(x0, y0, x0 + bw, y0 + bh);
        try {
            for (int x = 0; x < s.width; x++) {
                int load = s.columnLoad(b, x);
                int cx = x0 + x * cell;

                // With height 8, a load of 7 gives an amber stripe and a load of 8 or more gives a
                // red one; lower loads draw nothing.
                if (load >= s.height - 1) {
                    boolean full = load >= s.height;
                    int rgb = full ? 0x00FF514D : 0x00FFC45C;
                    int alpha = (int)(90.0D + 100.0D * wave);
                    int stripeColor = alpha << 24 | rgb;
                    g.fill(cx, y0, cx + 1, y0 + bh, stripeColor);
                    g.fill(cx + cell - 1, y0, cx + cell, y0 + bh, stripeColor);
                    g.fill(cx, y0, cx + cell, y0 + Math.max(1, cell / 12), stripeColor);

                    int step = Math.max(4, cell / 3);
                    // Dashes scroll downward over time, twice as fast on full columns; taking the
                    // modulo keeps the first dash inside the first step.
                    int offset = (int)(sec * (full ? 14.0D : 7.0D)) % step;
                    for (int y = offset; y < bh; y += step) {
                        // Each dash is 2 px tall and at least 2 px wide, and its bottom is clamped
                        // so it never runs past the board.
                        g.fill(cx + 1, y0 + y, cx + Math.max(2, cell / 8),
                                Math.min(y0 + bh, y0 + y + 2), stripeColor);
                    }
                }
            }

            // The red frame, four bars of thickness cell/12 (at least 1), appears only in the
            // critical case.
            if (critical) {
                int thickness = Math.max(1, cell / 12);
                g.fill(x0, y0, x0 + bw, y0 + thickness, color);
                g.fill(x0, y0 + bh - thickness, x0 + bw, y0 + bh, color);
                g.fill(x0, y0, x0 + thickness, y0 + bh, color);
                g.fill(x0 + bw - thickness, y0, x0 + bw, y0 + bh, color);
            }
        } finally {
            g.disableScissor();
        }
    }

    static void draw(GuiGraphicsExtractor g, Font font, DropSlotsState s,
            DropSlotsState.Board b, int x0, int y0, int cell,
            long now, boolean audio) {
        // Clears lastAlarm here too, so a later lethal warning sounds without waiting out the old
        // interval.
        if (!s.started || s.finished || b == null || b.out) {
            lastAlarm = 0L;
            return;
        }

        int bw = s.width * cell;
        int bh = s.height * cell;
        // Zero-based column index; it is shown 1-based in the label.
        int x = s.columnForNextDrop(b);
        double sec = Math.max(0.0D, (s.nextDrop - s.elapsed) / 20.0D);
        boolean lethal = s.lethalNextDrop(b);
        boolean urgent = lethal && sec <= 3.0D;
        double pulse = 0.5D + 0.5D * Math.sin((now / 1_000_000_000.0D)
                * (urgent ? 14.0D : lethal ? 7.0D : 3.0D));

        g.enableScissor(x0, y0, x0 + bw, y0 + bh);
        try {
            int cx = x0 + x * cell;
            int warningColor = lethal ? 0x00FF3939 : 0x0067DBFF;
            // Column tint alpha: 35..90 when urgent, 20..50 when lethal, and a steady 16
            // otherwise.
            int fillAlpha = urgent ? (int)(35.0D + 55.0D * pulse)
                    : lethal ? (int)(20.0D + 30.0D * pulse) : 16;
            g.fill(cx, y0, cx + cell, y0 + bh, fillAlpha << 24 | warningColor);
            int edgeAlpha = (int)(155.0D + 90.0D * pulse);
            int edgeColor = edgeAlpha << 24 | warningColor;
            g.fill(cx, y0, cx + 1, y0 + bh, edgeColor);
            g.fill(cx + cell - 1, y0, cx + cell, y0 + bh, edgeColor);

            // Arrows repeat at least every 9 px and scroll at 35 px per second when urgent, 14
            // otherwise.
            int spacing = Math.max(9, cell);
            int speed = urgent ? 35 : 14;
            int offset = (int)(now / 1_000_000_000.0D * speed) % spacing;
            for (int y = offset; y < bh; y += spacing) {
                int center = cx + cell / 2;
                int arrowSize = Math.max(1, cell / 7);
                // Each arrow is a V of single-pixel steps that rise diagonally left and right from
                // the column centre, with cell/7 steps (at least 1).
                for (int i = 0; i < arrowSize; i++) {
                    g.fill(center - i, y0 + y - i, center - i + 1,
                            y0 + y - i + 1, edgeColor);
                    g.fill(center + i, y0 + y - i, center + i + 1,
                            y0 + y - i + 1, edgeColor);
                }
            }
        } finally {
            g.disableScissor();
        }

        // For example, column index 2, lethal, with 2.3 s left gives "CLEAR COLUMN 3 - OVERLOAD IN
        // 3s"; rounding up means 0.1 s shows as 1s.
        String label = (lethal ? "CLEAR COLUMN " : "NEXT: COLUMN ") + (x + 1)
                + (lethal ? " - OVERLOAD IN " : " - ") + (int)Math.ceil(sec) + "s";
        int labelColor = lethal ? 0xFFFF7269 : 0xFF9BE7FF;
        // The label only shrinks, to fit the board width; Math.max(1, ...) avoids dividing by zero
        // for a zero-width label.
        float scale = Math.min(1.0F, (float)bw / Math.max(1, font.width(label)));
        g.pose().pushMatrix();
        try {
            // The label sits 11 px above the board, outside the scissor area that was already
            // disabled.
            g.pose().translate(x0, y0 - 11);
            g.pose().scale(scale, scale);
            g.text(font, label, 0, 0, labelColor, true);
        } finally {
            g.pose().popMatrix();
        }

        if (!lethal) {
            lastAlarm = 0L;
            return;
        }

        // The alarm repeats every 0.35 s when urgent and every second otherwise, and only when
        // audio is true.
        long interval = urgent ? 350_000_000L : 1_000_000_000L;
        if (audio && now - lastAlarm >= interval) {
            Minecraft minecraft = ClientMinecraftUtil.getMinecraft();
            if (minecraft != null) {
                // The urgent alarm uses a higher pitch (1.4) and a louder volume (0.35).
                SoundManagerUtil.play(ClientMinecraftUtil.getSoundManager(minecraft),
                        SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(),
                                urgent ? 1.4F : 0.8F, urgent ? 0.35F : 0.20F));
            }
            // lastAlarm advances even when no client instance was found, so the interval still
            // spaces later attempts.
            lastAlarm = now;
        }
    }
}
