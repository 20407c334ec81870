/*
 * Holds the client's copy of a falling-tile drop-slots board and draws it on screen. accept swaps
 * in a new state parsed from JSON and queues fading flashes for tiles that vanished from the
 * "view" board. draw first moves that board's tiles forward by the time since the last frame. It
 * then paints the frame, grid, tiles, overlays, the status line and the effects. layout is shared
 * by draw, hit and tooltip, so hit-testing and tooltips use the same geometry as rendering. The
 * static state, frame timestamp, running flag and flash list are shared by all of these methods.
 */
package com.obrolio.jamiebingo.dropslots;

import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.client.BingoCardScreen;
import com.obrolio.jamiebingo.client.ClientCardLayoutSettings;
import com.obrolio.jamiebingo.client.ClientHighlightedSlots;
import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.ClientQuestProgressData;
import com.obrolio.jamiebingo.client.render.QuestIconRenderer;
import com.obrolio.jamiebingo.client.screen.ScreenTooltipUtil;
import com.obrolio.jamiebingo.quest.icon.QuestIconData;
import com.obrolio.jamiebingo.quest.icon.QuestIconProvider;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ClientDropSlots {
    /**
     * Replaced as a whole by accept; each method reads it once into a local, so one call never
     * mixes two snapshots.
     */
    public static DropSlotsState state = new DropSlotsState();
    /**
     * nanoTime of the last accept or draw; zero means no timestamp yet, so the first draw advances
     * by zero seconds.
     */
    private static long frame;
    /**
     * The active flag from the last accept; it gates both tile simulation in draw and flash
     * queueing in accept.
     */
    private static boolean running;

    private ClientDropSlots() {}

    /**
     * A removed tile plus the nanoTime its flash began; draw shrinks and fades it over 450 ms.
     */
    private record ClearFlash(DropSlotsState.Tile tile, long started) {}
    private static final List<ClearFlash> flashes = new ArrayList<>();

    public static void accept(boolean active, String json) {
        DropSlotsState next = DropSlotsManager.read(json);
        long now = System.nanoTime();
        // Called before state is replaced, so the effects layer can compare the old and new
        // snapshots.
        ClientDropSlotsEffects.snapshot(state, next);
        // Flash tiles that disappeared between the current and the incoming view board, skipping
        // removals the effects layer already animates itself.
        DropSlotsState.Board oldBoard = state.boards.get("view");
        DropSlotsState.Board newBoard = next.boards.get("view");
        // Flashes are queued only within the same round (same seed) and only when the cleared
        // count rose, e.g. from 3 to 5.
        if (active && running && next.seed == state.seed && oldBoard != null && newBoard != null && newBoard.cleared > oldBoard.cleared) {
            for (DropSlotsState.Tile t : oldBoard.tiles) {
                if (ClientDropSlotsEffects.ownsRemoval(t.token)) continue;
                // Tiles are matched by token, so a tile that only moved is not treated as removed.
                if (newBoard.tiles.stream().noneMatch(nt -> nt.token == t.token)) flashes.add(new ClearFlash(t.copy(), now));
            }
        }
        // An inactive update or a new seed drops all pending flashes and effects, so they don't
        // render over a different board.
        if (!active || next.seed != state.seed) { flashes.clear(); ClientDropSlotsEffects.clear(); }
        // Resetting frame means the new snapshot is advanced only by the time since it arrived.
        state = next; running = active; frame = now;
    }

    public static void draw(GuiGraphicsExtractor g, int width, int height, boolean fullscreen) {
        DropSlotsState s = state;
        DropSlotsState.Board b = s.boards.get("view");
        long now = System.nanoTime();
        // Elapsed seconds, clamped to 0..0.25: a 16.6 ms frame gives 0.0166, while a 2 s stall
        // gives only 0.25, limiting how far tiles can jump.
        double dt = frame == 0 ? 0 : Math.clamp((now - frame) / 1_000_000_000D, 0, 0.25);
        frame = now;
        // The simulation runs only while active and only on a board that exists, is not overloaded
        // and belongs to an unfinished game.
        if (running && b != null && !b.out && !s.finished) {
            Map<Long, Double> prior = new HashMap<>();
            // Pre-advance y per token, so landings can detect which tiles came to rest this frame.
            for (DropSlotsState.Tile t : b.tiles) prior.put(t.token, t.y);
            DropSlotsState.advance(b, s.width, s.height, dt * s.fallSpeed());
            // Landing effects are derived from the positions before this frame's advance.
            ClientDropSlotsEffects.landings(b, prior, s.height);
        }

        ClientCardLayoutSettings.LayoutResult layout = layout(width, height, fullscreen);
        int cell = layout.boxSize, w = layout.totalWidth, h = layout.totalHeight;
        int x = layout.startX, y = layout.startY;
        var font = ClientMinecraftUtil.getFont(ClientMinecraftUtil.getMinecraft());
        // Outer 2px border, then the translucent background, then grid lines from index 1, so no
        // line doubles the outer edge.
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF638498);
        g.fill(x, y, x + w, y + h, 0xE0101A27);
        for (int c = 1; c < s.width; c++) g.fill(x + c * cell, y, x + c * cell + 1, y + h, 0x302E4B60);
        for (int r = 1; r < s.height; r++) g.fill(x, y + r * cell, x + w, y + r * cell + 1, 0x252E4B60);
        ClientDropSlotsWarnings.draw(g, font, s, b, x, y, cell, now, true);
        if (b != null) {
            // The scissor clips tiles and flashes to the board; the finally guarantees it is
            // disabled even if rendering throws.
            g.enableScissor(x, y, x + w, y + h);
            try { for (DropSlotsState.Tile t : b.tiles) {
                // t.y is in fractional rows, so it is rounded to whole pixels.
                int tx = x + t.column * cell, ty = y + (int) Math.round(t.y * cell);
                int ink = rarityColor(t.rarity);
                // A tile counts as falling unless it sits on the bottom row or another tile is
                // exactly one row below in its column (0.001 tolerance).
                boolean falling = t.y < s.height - 1 - 0.001 && b.tiles.stream().noneMatch(o -> o != t && o.column == t.column && Math.abs(o.y - t.y - 1) < 0.001);
                // Three streaks above a falling tile, spaced cell/8 px (minimum 1) apart, with
                // alpha 45, 22 and 15.
                if (falling) for (int k = 1; k <= 3; k++) g.fill(tx + 1, ty - Math.max(1, cell / 8) * k, tx + cell - 1, ty - Math.max(1, cell / 8) * k + 1, ((45 / k) << 24) | (ink & 0xFFFFFF));
                g.fill(tx, ty, tx + cell, ty + cell, 0xFF172B3C); g.fill(tx, ty, tx + cell, ty + 1, ink); g.fill(tx, ty, tx + 1, ty + cell, 0xFF537187); g.fill(tx + cell - 1, ty, tx + cell, ty + cell, 0xFF091019);
                // Width kept free for the modifier icon; the rarity label shifts right past it.
                int reserved = t.modifier() != DropSlotsState.Modifier.NONE ? DropSlotModifierIcons.size(cell) : 0;
                // The bottom strip is cell/4 clamped to 2..10 px, and the icon gets the rest; a
                // 32px cell gives an 8px strip and a 24px icon.
                int rarityH = Math.max(2, Math.min(10, cell / 4)), icon = Math.max(1, cell - rarityH);
                BingoSlot slot = new BingoSlot(t.id, t.name, t.category, t.rarity);
                if (t.id.startsWith("quest.")) {
                    // The context push is paired with the pop in the finally, so an icon failure
                    // doesn't leave it pushed.
                    QuestIconRenderer.pushFixedGui4Context();
                    try {
                        QuestIconData data = QuestIconProvider.iconFor(slot);
                        // The scissor crops any overflow.
                        QuestIconRenderer.renderQuestIconWithoutBadge(g, tx + (cell - icon) / 2, ty, data, icon);
                        QuestIconRenderer.renderCompactQuestBadge(g, tx + 1, ty + 1, Math.max(2, Math.min(8, cell / 5)), QuestIconProvider.isCustomQuestIcon(data));
                    } finally { QuestIconRenderer.popFixedGui4Context(); }
                } else {
                    ItemStack stack = ItemLookupUtil.stack(t.id);
                    if (stack != null && !stack.isEmpty()) {
                        // Items render at 16px, so the scale is (icon-2)/16 clamped to 0.1..1.5; a
                        // 24px icon gives 1.375.
                        float scale = Math.max(0.1F, Math.min(1.5F, (icon - 2) / 16F));
                        g.pose().pushMatrix(); try { g.pose().translate(tx + (cell - 16 * scale) / 2, ty + (icon - 16 * scale) / 2); g.pose().scale(scale, scale); g.item(stack, 0, 0); } finally { g.pose().popMatrix(); }
                    }
                }
                if (t.id.startsWith("quest.") && !t.locked) {
                    int max = ClientQuestProgressData.getMax(t.id), progress = ClientQuestProgressData.getProgress(t.id);
                    // Progress is shown only for unlocked quests with a positive max, clamped to
                    // 0..1.
                    if (max > 0) BingoCardScreen.renderQuestProgress(g, tx, ty, cell, Math.clamp(progress / (float) max, 0, 1), 0x71DCE8);
                }
                // Locked (completion-blocked) tiles get a tinted overlay and a coloured top edge.
                if (t.locked) { g.fill(tx, ty, tx + cell, ty + cell, 0x604C0D13); g.fill(tx, ty, tx + cell, ty + 1, 0xFFF16D68); }
                g.fill(tx, ty + cell - rarityH, tx + cell, ty + cell, 0xFF0B1621);
                // The label is the first three letters of the rarity in upper case, or "COM" when
                // rarity is null.
                String label = t.rarity == null ? "COM" : t.rarity.substring(0, Math.min(3, t.rarity.length())).toUpperCase();
                int labelLeft = reserved == 0 ? 0 : reserved + 2;
                // The scale fits both the width beside any modifier icon and the strip height
                // against a 9px line, never above 1.
                float labelScale = Math.max(0.01F, Math.min(1F, Math.min((cell - labelLeft - 2F) / Math.max(1, font.width(label)), (rarityH - 1) / 9f)));
                g.pose().pushMatrix(); try { g.pose().translate(tx + labelLeft + (cell-labelLeft) / 2F, ty + cell - rarityH); g.pose().scale(labelScale, labelScale); g.text(font, label, -font.width(label)/2, 0, ink, false); } finally { g.pose().popMatrix(); }
                if (ClientHighlightedSlots.isHighlighted(t.id)) { int hc = 0xFFFFDF65; g.fill(tx, ty, tx + cell, ty + 1, hc); g.fill(tx, ty + cell - 1, tx + cell, ty + cell, hc); g.fill(tx, ty, tx + 1, ty + cell, hc); g.fill(tx + cell - 1, ty, tx + cell, ty + cell, hc); }
                if (reserved > 0) DropSlotModifierIcons.draw(g, tx + 1, ty + cell - reserved - 1, reserved, t.modifier());
                if (t.locked) DropSlotLockVisual.draw(g, font, tx, ty, cell);
                // The chain outline pulses its alpha between 150 and 250 at 9 rad/s, with a stroke
                // of cell/14 px (minimum 1).
                if (t.pendingChain) { int alpha = (int) (150 + 100 * (0.5 + 0.5 * Math.sin(now / 1e9 * 9))); int cc = (alpha << 24) | 0xDFFFF1; int stroke = Math.max(1, cell / 14); g.fill(tx, ty, tx + cell, ty + stroke, cc); g.fill(tx, ty + cell - stroke, tx + cell, ty + cell, cc); g.fill(tx, ty, tx + stroke, ty + cell, cc); g.fill(tx + cell - stroke, ty, tx + cell, ty + cell, cc); }
            } flashes.removeIf(f -> now - f.started > 450_000_000L);
              // Flashes older than 450 ms are removed first; for the rest, p runs 0..1, the inset
              // grows to half a cell and the alpha fades from 180 to 0.
              for (ClearFlash f : flashes) { double p = (now - f.started) / 450_000_000D; int inset = (int) (p * cell / 2), alpha = (int) ((1 - p) * 180); int cx = x + f.tile.column * cell, cy = y + (int) (f.tile.y * cell); g.fill(cx + inset, cy + inset, cx + cell - inset, cy + cell - inset, (alpha << 24) | 0x9CFFCF); } } finally { g.disableScissor(); }
        }
        ClientDropSlotsWarnings.drawEdges(g, s, b, x, y, cell, now);
        // Overloaded takes precedence over waiting, which takes precedence over survived; the
        // countdown divides by 20 rounding up, so 21 remaining shows 2s and 20 shows 1s.
        String status = b != null && b.out ? "OVERLOADED" : !s.started ? "WAITING FOR START" : s.finished ? "SURVIVED!" : "NEXT DROP " + Math.max(0, (s.nextDrop - s.elapsed + 19) / 20) + "s" + (b == null ? "" : "  |  " + b.cleared + " CLEARED");
        // Shrinks the status text to fit the board width but never enlarges it.
        float labelScale = Math.min(1f, (float) w / Math.max(1, font.width(status)));
        g.pose().pushMatrix(); try { g.pose().translate(x, y + h + 2); g.pose().scale(labelScale, labelScale); g.text(font, status, 0, 0, b != null && b.out ? 0xFFFF6B67 : 0xFF9BE7E1, true); } finally { g.pose().popMatrix(); }
        ClientDropSlotsEffects.draw(g, x, y, cell, w, h);
        // The title appears only in fullscreen and only outside an active round.
        if (fullscreen && (!s.started || s.finished || b == null || b.out)) {
            String title = "DROP SLOTS";
            g.text(font, title, x + (w - font.width(title)) / 2, y - 13, 0xFFE2EDF7, true);
        }
    }

    /**
     * Settings are reloaded on every call, and the config is chosen by the larger board dimension.
     */
    public static ClientCardLayoutSettings.LayoutResult layout(int width, int height, boolean fullscreen) {
        ClientCardLayoutSettings.load();
        DropSlotsState s = state;
        ClientCardLayoutSettings.LayoutConfig config = (fullscreen ? ClientCardLayoutSettings.fullscreen : ClientCardLayoutSettings.overlay).resolveLayout(Math.max(s.width, s.height));
        DropSlotsLayout l = DropSlotsLayout.compute(width, height, s.width, s.height, fullscreen, config.scale, config.customPosition, config.x, config.y);
        return new ClientCardLayoutSettings.LayoutResult(l.x(), l.y(), l.cell(), 0, l.width(), l.height());
    }
    /**
     * Always uses the fullscreen layout; the mouse position is converted to fractional column and
     * row before lookup.
     */
    public static DropSlotsState.Tile hit(int width, int height, double mx, double my) { ClientCardLayoutSettings.LayoutResult l = layout(width,height,true); return state.tileAt(state.boards.get("view"), (mx-l.startX)/l.boxSize, (my-l.startY)/l.boxSize);}
    public static void tooltip(GuiGraphicsExtractor g, int width, int height, int mx, int my) {
        DropSlotsState s = state; DropSlotsState.Board b = s.boards.get("view"); if (b == null) return;
        ClientCardLayoutSettings.LayoutResult l = layout(width,height,true); int cell=l.boxSize,x=l.startX,y=l.startY;
        // Cheap early exit when the mouse is outside the board.
        if (mx < x || mx >= x+cell*s.width || my < y || my >= y+cell*s.height) return;
        // Tile bounds use fractional y, so a falling tile is hit where it is drawn; the first
        // match wins.
        for (DropSlotsState.Tile t : b.tiles) if (mx >= x+t.column*cell && mx < x+(t.column+1)*cell && my >= y+t.y*cell && my < y+(t.y+1)*cell) {
            List<Component> lines = new ArrayList<>(); lines.add(Component.literal(t.name == null ? t.id : t.name));
            // chainDepth is shown one-based.
            if (t.pendingChain) lines.add(Component.literal("CHAIN x" + (t.chainDepth + 1) + ": next slot to clear"));
            // A locked tile's message replaces its modifier description rather than adding to it.
            if (t.locked) lines.add(Component.literal("LOCKED by an opponent — cannot complete. A -1 modifier can remove it."));
            else if (t.modifier() != DropSlotsState.Modifier.NONE) lines.add(Component.literal(t.modifier().label+": " + t.modifier().description));
if (t.id.startsWith("quest.")) {
BingoCardScreen.renderQuestTooltip(g, ClientMinecraftUtil.getFont(ClientMinecraftUtil.getMinecraft()), new BingoSlot(t.id,t.name,t.category,t.rarity), lines, mx, my, width, height);
} else {
// Tooltip width is capped at 280 px, or the screen width minus 24 if that is smaller.
ScreenTooltipUtil.drawComponentTooltip(g, ClientMinecraftUtil.getFont(ClientMinecraftUtil.getMinecraft()), lines, mx, my, width, height, Math.min(280, width-24));
}
return; }
    }
    /**
     * Matching is case-insensitive; null or unknown rarities get the common grey.
     */
    static int rarityColor(String r) { return switch (r == null ? "common" : r.toLowerCase()) {
        case "uncommon" -> 0xFF70E979; case "rare" -> 0xFF60BFFF; case "epic" -> 0xFFCE7BFF; case "legendary" -> 0xFFFFC658; case "mythic" -> 0xFFFF729A; default -> 0xFFCEDBE6;}; }
}
