/*
 * Animates and voices changes on the drop slots "view" board on the client. accept turns a claim
 * event into claim, clear and trail effects, snapshot compares an old and new state to add
 * arrival, lock, target, overload, win and clear effects, and landings adds an impact when a tile
 * comes to rest. draw is called each frame: it ages out effects, renders them, and plays each
 * effect's sound once on its first visible frame. All entry points share one static effect list,
 * capped by trim. A token-to-deadline map lets snapshot skip clears that accept is already
 * animating.
 */
package com.obrolio.jamiebingo.dropslots;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.util.SoundManagerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class ClientDropSlotsEffects {
    private ClientDropSlotsEffects() {}

    /**
     * One running animation: kind selects the draw and sound branch, start may lie in the future
     * to stagger effects, token ties lock and target effects to a live tile, and sounded keeps the
     * sound to a single play.
     */
    private static final class Effect {
        String kind;
        String label;
        DropSlotsState.Modifier modifier = DropSlotsState.Modifier.NONE;
        /**
         * Positions are in cell units and can be fractional, since trail sparks sit between cells;
         * fromColumn and fromRow are used only as the start of a target's arc.
         */
        double column, row, fromColumn, fromRow;
        long start, token;
        int color, depth, rarity;
        boolean sounded;
        Effect(String kind, double column, double row, long start, int color) {
            this.kind = kind; this.column = column; this.row = row; this.start = start;
            this.color = color;
        }
    }

    private static final List<Effect> effects = new ArrayList<>();
    /**
     * Maps a tile token to the nanoTime until which a locally animated clear owns that tile;
     * expired entries are dropped in draw.
     */
    private static final Map<Long, Long> removals = new HashMap<>();
    /**
     * Holds the rounded resting row of each tile's last landing, so a tile raises one land effect
     * per row it settles in.
     */
    private static final Map<Long, Integer> landedRows = new HashMap<>();
    /**
     * Timestamps used to throttle landing and arrival sounds so bursts don't stack.
     */
    private static long lastLandingSound;
    private static long lastArrivalSound;
    /**
     * Copy of the last tile removed in one of this team's events; snapshot uses it as the start
     * point of the next chain target's arc.
     */
    private static DropSlotsState.Tile lastChainSource;

    // Caps the effect list, dropping transient effects before claims and clears.
    private static void trim() {
        Iterator<Effect> it = effects.iterator();
        // The first pass removes the oldest transient effects until the list holds 512; if claims
        // and clears alone still exceed 512, the second loop drops the oldest of any kind.
        while (effects.size() > 512 && it.hasNext()) {
            Effect e = it.next();
            if (!e.kind.equals("claim") && !e.kind.equals("clear")) it.remove();
        }
        while (effects.size() > 512) effects.removeFirst();
    }
    public static void clear() {
        effects.clear(); removals.clear(); landedRows.clear(); lastArrivalSound = 0; lastLandingSound = 0; lastChainSource = null;
    }

    // True while a locally animated clear of this tile is still playing.
    public static boolean ownsRemoval(long token) {
        return removals.getOrDefault(token, 0L) > System.nanoTime();
    }

    public static void accept(DropSlotsClaimEffect event) {
        // Events from a different seed belong to another round and are ignored.
        if (event == null || event.seed() != ClientDropSlots.state.seed || event.claims() == null) return;
        DropSlotsState state = ClientDropSlots.state;
        DropSlotsState.Board board = state.boards.get("view");
        boolean own = event.team().equals(state.viewTeam);
        long now = System.nanoTime(), delay = 1_000_000_000L;
        for (DropSlotsState.Claim claim : event.claims()) {
            if (claim.tile().modifier() == DropSlotsState.Modifier.LOCKED) continue;
            // The effect starts on the matching tile of the view board; if no tile matches, it
            // starts mid-board in row 0, so a width of 9 gives column 4.0.
            DropSlotsState.Tile local = board == null ? null : board.tiles.stream()
                    .filter(t -> t.token == claim.tile().token).findFirst().orElse(null);
            Effect e = new Effect("claim", local == null ? state.width / 2.0 - 0.5 : local.column,
                    local == null ? 0 : local.y, now, event.color());
            e.modifier = claim.tile().modifier(); e.depth = claim.depth();
            // Depth counts from zero, so depth 2 reads "CHAIN x3".
            e.label = event.label() + " claimed " + e.modifier.label + (e.depth > 0 ? "  CHAIN x" + (e.depth + 1) : "");
            effects.add(e);
        }
        // Clears play only for the viewing team, one second apart: removal i starts at now + i
        // seconds, and the tile stays owned until 1.4 s after that, just past the 1.35 s effect
        // lifetime.
        if (own && event.removals() != null) for (int i = 0; i < event.removals().size(); i++) {
            var tile = event.removals().get(i); lastChainSource = tile.copy();
            long start = now + i * delay;
            Effect e = new Effect("clear", tile.column, tile.y, start, event.color());
            // With no claims the depth falls back to 1, which still lets the clear sound play,
            // since sound() skips clears of depth 0.
            e.depth = event.claims().isEmpty() ? 1 : event.claims().getFirst().depth(); effects.add(e);
            removals.put(tile.token, start + 1_400_000_000L);
            // Six trail sparks at fractions 1/7 to 6/7 link the previous removal to this one; a
            // spark at fraction f starts (1 - f) seconds before this clear, so the sparks travel
            // across the second between the two clears.
            if (i > 0) { var prev = event.removals().get(i - 1);
                for (int j = 1; j <= 6; j++) { double f = j / 7.0;
                    Effect trail = new Effect("trail", prev.column + (tile.column - prev.column) * f,
                            prev.y + (tile.y - prev.y) * f, start - (long) ((1 - f) * delay), event.color());
                    effects.add(trail);
                }
            }
        }
        trim();
    }

    public static void snapshot(DropSlotsState old, DropSlotsState next) {
        // A new seed or view team makes every existing effect stale, so everything resets.
        if (old.seed != next.seed || !Objects.equals(old.viewTeam, next.viewTeam)) { clear(); return; }
        DropSlotsState.Board before = old.boards.get("view"), after = next.boards.get("view");
        if (before == null || after == null) return;
        long now = System.nanoTime();
        for (DropSlotsState.Tile tile : after.tiles) {
            // Tokens absent from the old board are new arrivals in row 0; negative tokens count as
            // attacks, all others as drops.
            if (before.tiles.stream().noneMatch(t -> t.token == tile.token)) {
                Effect arrival = new Effect(tile.token < 0 ? "attack" : "drop", tile.column, 0,
                        now, ClientDropSlots.rarityColor(tile.rarity));
                arrival.rarity = rarityRank(tile.rarity); effects.add(arrival);
            }
        }
        for (DropSlotsState.Tile tile : after.tiles) {
            // A lock effect fires only when a tile becomes locked, either a new tile arriving
            // locked or a tile that was unlocked before.
            if (tile.locked && before.tiles.stream().noneMatch(t -> t.token == tile.token && t.locked)) {
                Effect lock = new Effect("lock", tile.column, tile.y, now, 0xffffff);
                lock.token = tile.token;
                effects.add(lock);
            }
        }
        for (DropSlotsState.Tile tile : after.tiles) {
            // A target fires when a tile newly becomes a pending chain, arcing from the last
            // removed tile or, if none, starting on the tile itself.
            if (tile.pendingChain && before.tiles.stream().noneMatch(t -> t.token == tile.token && t.pendingChain)) {
                Effect target = new Effect("target", tile.column, tile.y, now, 0xa5ffe5);
                target.token = tile.token; target.depth = tile.chainDepth;
                target.fromColumn = lastChainSource == null ? tile.column : lastChainSource.column;
                target.fromRow = lastChainSource == null ? tile.y : lastChainSource.y;
                target.label = "CHAIN x" + (tile.chainDepth + 1) + " - NEXT: "
                        + (tile.modifier() == DropSlotsState.Modifier.NONE ? "CLEAR" : tile.modifier().label);
                effects.add(target);
            }
        }
        // Overload and win fire only on the transition, and win is suppressed when the board is
        // out.
        if (!before.out && after.out) effects.add(new Effect("overload", 0, 0, now, 0xff625d));
        if (!old.finished && next.finished && !after.out) effects.add(new Effect("win", 0, 0, now, 0xffdb70));
        if (after.cleared > before.cleared) {
            for (DropSlotsState.Tile tile : before.tiles) {
                // Vanished tiles get a generic clear unless accept already animates their removal,
                // so no clear is drawn twice.
                if (!ownsRemoval(tile.token)
                        && after.tiles.stream().noneMatch(t -> t.token == tile.token)) {
                    effects.add(new Effect("clear", tile.column, tile.y, now, 0x8effcb));
                }
            }
        }
        trim();
    }

    /**
     * previous maps tokens to earlier y values. A tile lands when it moved down, has y >= 0, and
     * rests on the bottom row (height - 1) or on a tile exactly one row below in the same column,
     * within 1e-5.
     */
    public static void landings(DropSlotsState.Board board, Map<Long, Double> previous, int height) {
        long now = System.nanoTime();
        for (DropSlotsState.Tile tile : board.tiles) {
            double from = previous.getOrDefault(tile.token, tile.y);
            boolean supported = Math.abs(tile.y - (height - 1)) < .00001
                    || board.tiles.stream().anyMatch(t -> t != tile && t.column == tile.column
                    && Math.abs(t.y - tile.y - 1) < .00001);
            // The row key is y scaled by 1000, so y = 5.0 gives 5000 and small float noise doesn't
            // retrigger a landing.
            int row = (int) Math.round(tile.y * 1000);
            if (tile.y >= 0 && from < tile.y - .0000001 && supported
                    && !Objects.equals(landedRows.get(tile.token), row)) {
                landedRows.put(tile.token, row);
                Effect impact = new Effect("land", tile.column, tile.y, now, ClientDropSlots.rarityColor(tile.rarity));
                impact.rarity = rarityRank(tile.rarity);
                effects.add(impact);
            }
        }
        // Tokens that left the board are dropped so the map cannot grow across rounds.
        landedRows.keySet().removeIf(token -> board.tiles.stream().noneMatch(t -> t.token == token));
    }

    public static void draw(GuiGraphicsExtractor g, int x, int y, int cell, int width, int height) {
        draw(g, ClientMinecraftUtil.getFont(ClientMinecraftUtil.getMinecraft()), x, y, cell, width, height, System.nanoTime(), true);
    }

    static void draw(GuiGraphicsExtractor g, Font font, int x, int y, int cell, int width, int height, long now, boolean audio) {
        // Effects live 1.35 s; from 1.1 s on their alpha is already 0, so the last 0.25 s is
        // invisible.
        effects.removeIf(e -> now - e.start > 1_350_000_000L);
        removals.values().removeIf(v -> v < now);
        Effect ribbon = null;
        // The clip covers the board with 4 px at the sides, 12 above and 22 below, leaving room
        // for the ribbon text at height + 12.
        g.enableScissor(Math.max(0, x - 4), Math.max(0, y - 12), x + width + 4, y + height + 22);
        try {
        for (Effect e : effects) {
            double t = (now - e.start) / 1_000_000_000.0;
            // Effects staggered into the future neither draw nor sound until their start arrives.
            if (t < 0) continue;
            if (!e.sounded) { if (audio) sound(e, now); e.sounded = true; }
            // u runs from 0 to 1 over 1.1 s, eased is a cubic ease-out, and alpha falls from 220;
            // at t = 0.55 s, u = 0.5, eased = 0.875 and alpha = 110.
            double u = Math.clamp(t / 1.1, 0, 1);
            double eased = 1 - Math.pow(1 - u, 3);
            int alpha = (int) ((1 - u) * 220), color = (alpha << 24) | (e.color & 0xffffff);
            double cx = x + (e.column + .5) * cell, cy = y + (e.row + .5) * cell;
            // Lock and target effects follow the tile's current position; once the tile is no
            // longer locked or pending, nothing is drawn, though the effect remains until it
            // expires.
            if (e.kind.equals("lock") || e.kind.equals("target")) {
                DropSlotsState.Board board = ClientDropSlots.state.boards.get("view");
                DropSlotsState.Tile target = board == null ? null : board.tiles.stream()
                        .filter(tile -> tile.token == e.token
                                && (e.kind.equals("lock") ? tile.locked : tile.pendingChain))
                        .findFirst().orElse(null);
                if (target == null) continue;
                cx = x + (target.column + .5) * cell; cy = y + (target.y + .5) * cell;
                if (e.kind.equals("target")) {
                    ribbon = e;
                    double startX = x + (e.fromColumn + .5) * cell, startY = y + (e.fromRow + .5) * cell;
                    // Seven dots chase along an arc lifted by up to 0.4 of a cell; the lead dot
                    // reaches the target at t = 0.5 s and each later dot trails by 0.045.
                    for (int i = 0; i < 7; i++) {
                        double p = Math.clamp(t * 2 - i * .045, 0, 1);
                        int sx = (int) (startX + (cx - startX) * p),
                                sy = (int) (startY + (cy - startY) * p - Math.sin(p * Math.PI) * cell * .4);
                        g.fill(sx, sy, sx + 2, sy + 2, color);
                    }
                }
                // The outline shrinks inward by up to 18% of a cell at u = 0.5, then widens back.
                int inset = (int) (Math.sin(Math.PI * u) * cell * .18), left = (int) (cx - cell / 2) + inset;
                int top = (int) (cy - cell / 2) + inset, right = (int) (cx + cell / 2) - inset;
                int bottom = (int) (cy + cell / 2) - inset;
                g.fill(left, top, right, top + 1, color); g.fill(left, bottom - 1, right, bottom, color);
                g.fill(left, top, left + 1, bottom, color); g.fill(right - 1, top, right, bottom, color);
                sparks(g, cx, cy, cell * (.2 + eased * .35), color, 8, t);
                continue;
            }
            if (e.kind.equals("overload") || e.kind.equals("win")) {
                // The board border starts 5 px thick and thins to 1 px as the effect fades.
                int inset = Math.max(1, (int) (5 * (1 - u)));
                g.fill(x - 2, y - 2, x + width + 2, y - 2 + inset, color);
                g.fill(x - 2, y + height + 2 - inset, x + width + 2, y + height + 2, color);
                g.fill(x - 2, y - 2, x - 2 + inset, y + height + 2, color);
                g.fill(x + width + 2 - inset, y - 2, x + width + 2, y + height + 2, color);
            } else if (e.kind.equals("claim")) {
                // The ribbon shown is whichever claim or target effect comes last in the list; its
                // label is drawn after the clip is removed.
                ribbon = e;
                // The modifier icon flies from the tile to the centre just below the board, arcing
                // up one cell, pulses up to 30% larger over the first 0.25 s, shrinks by 1 - u³,
                // and is hidden once u reaches 0.98.
                double ax = cx + (x + width / 2.0 - cx) * eased,
                        ay = cy + (y + height + 12 - cy) * eased - Math.sin(Math.PI * u) * cell;
                int size = Math.max(1, (int) (Math.min(24, cell * .8)
                        * (1 + Math.sin(Math.PI * Math.min(1, t / .25)) * .3) * (1 - Math.pow(u, 3))));
                if (u < .98) DropSlotModifierIcons.draw(g, (int) ax - size / 2, (int) ay - size / 2, size, e.modifier);
                sparks(g, ax, ay, cell * .45 * eased, color, 10, t);
            } else if (e.kind.equals("clear")) {
                // An expanding spark ring plus a fill that collapses toward the centre, with a
                // wash that fades from alpha 150 to 0 over 0.25 s.
                double r = cell * (.15 + eased * .8); sparks(g, cx, cy, r, color, 12, t);
                int inset = (int) (cell / 2.0 * eased), wash = (int) (Math.max(0, 1 - t / .25) * 150);
                g.fill((int) (cx - cell / 2) + inset, (int) (cy - cell / 2) + inset,
                        (int) (cx + cell / 2) - inset, (int) (cy + cell / 2) - inset, (wash << 24) | (e.color & 0xffffff));
            } else if (e.kind.equals("land")) {
                // A dust line under the tile, three puffs on each side, and a 0.18 s flash; the
                // cell > 2 check keeps the 1 px inset flash rectangle non-empty.
                int spread = (int) (cell * (.3 + eased * .5));
                g.fill((int) cx - spread, (int) (cy + cell / 2), (int) cx + spread, (int) (cy + cell / 2) + 1, color);
                for (int direction : new int[] {-1, 1}) for (int i = 1; i <= 3; i++) {
                    int px = (int) (cx + direction * cell * (.15 + eased * i * .22)),
                            py = (int) (cy + cell / 2 - Math.sin(Math.PI * u) * cell * .18 * i);
                    g.fill(px, py, px + 2, py + 1, color);
                }
                int flash = (int) (Math.max(0, 1 - t / .18) * 90);
                if (cell > 2) g.fill((int) (cx - cell / 2) + 1, (int) (cy - cell / 2) + 1,
                        (int) (cx + cell / 2) - 1, (int) (cy + cell / 2) - 1, (flash << 24) | (e.color & 0xffffff));
            } else if (e.kind.equals("trail")) {
                sparks(g, cx, cy, cell * .12, color, 4, t);
            } else {
                // Drop and attack effects reach this branch: a ring near the board top and a
                // full-height column wash, with more sparks for higher rarity, up to 16 for
                // mythic.
                sparks(g, cx, y + cell * .25, cell * (.1 + eased * .65), color, 6 + e.rarity * 2, t);
                int wash = (int) ((1 - u) * 55); g.fill((int) (cx - cell / 2), y, (int) (cx + cell / 2), y + height, (wash << 24) | (e.color & 0xffffff));
            }
        }
        } finally { g.disableScissor(); }
        if (ribbon != null) {
            // The label is shrunk to fit the board width but never enlarged; the max of 1 avoids
            // dividing by zero for a zero-width label.
            float scale = Math.min(1f, width / (float) Math.max(1, font.width(ribbon.label)));
            g.pose().pushMatrix();
            try {
                g.pose().translate(x, y + height + 12); g.pose().scale(scale, scale);
                g.text(font, ribbon.label, 0, 0, 0xff000000 | ribbon.color, true);
            } finally { g.pose().popMatrix(); }
        }
    }

    /**
     * Spreads count 2 px sparks evenly around a circle that turns 0.7 radians per second.
     */
    private static void sparks(GuiGraphicsExtractor g, double x, double y, double radius,
                               int color, int count, double time) {
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2 / count + time * .7;
            int sx = (int) (x + Math.cos(a) * radius), sy = (int) (y + Math.sin(a) * radius);
            g.fill(sx, sy, sx + 2, sy + 2, color);
        }
    }

    /**
     * Rarity names match in any case; null or unknown names rank 0.
     */
    private static int rarityRank(String rarity) {
        return switch ((rarity == null ? "" : rarity).toLowerCase(Locale.ROOT)) {
            case "uncommon" -> 1;
            case "rare" -> 2;
            case "epic" -> 3;
            case "legendary" -> 4;
            case "mythic" -> 5;
            default -> 0;
        };
    }

    private static void sound(Effect e, long now) {
        Minecraft mc = ClientMinecraftUtil.getMinecraft(); if (mc == null) return;
        SoundEvent sound = switch (e.kind) {
            case "drop", "attack" -> SoundEvents.BOOK_PAGE_TURN;
            case "land" -> SoundEvents.DEEPSLATE_PLACE;
            case "claim" -> switch (e.modifier) {
                case LOCKED -> SoundEvents.ANVIL_LAND;
                case PLUS_ONE -> SoundEvents.PISTON_EXTEND;
                default -> SoundEvents.AMETHYST_BLOCK_CHIME;
            };
            case "target" -> SoundEvents.AMETHYST_BLOCK_CHIME;
            case "lock", "overload" -> SoundEvents.ANVIL_LAND;
            case "win" -> SoundEvents.PLAYER_LEVELUP;
            // A clear sounds only when it belongs to a chain, i.e. depth > 0.
            case "clear" -> e.depth > 0 ? SoundEvents.AMETHYST_BLOCK_HIT : null;
            default -> null;
        };
        if (sound == null) return;
        // A throttled sound is skipped for good, since draw has already marked the effect as
        // sounded.
        if (e.kind.equals("land")) { if (now - lastLandingSound < 140_000_000L) return; lastLandingSound = now; }
        boolean arrival = e.kind.equals("drop") || e.kind.equals("attack");
        if (arrival) { if (now - lastArrivalSound < 100_000_000L) return; lastArrivalSound = now; }
        float volume = e.kind.equals("claim") ? .48f : e.kind.equals("overload") ? .6f
                : e.kind.equals("land") ? .32f : .18f;
        // Pitch rises 0.1 per chain depth from 0.85, so depth 2 gives 1.05, capped at 1.9.
        float pitch = Math.min(1.9f, .85f + e.depth * .1f);
        SoundManagerUtil.play(ClientMinecraftUtil.getSoundManager(mc), SimpleSoundInstance.forUI(sound, pitch, volume));
        if (arrival) {
            // Arrivals add a chime: amethyst for epic and above, otherwise a pling, with pitch 0.7
            // + 0.2 × rank and volume 0.12 + 0.035 × rank, so mythic gives pitch 1.7.
            SoundEvent chime = e.rarity >= 3 ? SoundEvents.AMETHYST_BLOCK_CHIME
                    : SoundEvents.NOTE_BLOCK_PLING.value();
            SoundManagerUtil.play(ClientMinecraftUtil.getSoundManager(mc),
                    SimpleSoundInstance.forUI(chime, .7f + e.rarity * .2f, .12f + e.rarity * .035f));
        }
        // Chained claims add a pling that rises 0.09 per depth, capped at 2, so depth 3 gives
        // 1.27.
        if (e.kind.equals("claim") && e.depth > 0) SoundManagerUtil.play(ClientMinecraftUtil.getSoundManager(mc),
                SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(),
                        Math.min(2f, 1f + e.depth * .09f), .3f));
    }
}
