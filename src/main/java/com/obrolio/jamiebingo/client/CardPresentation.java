/*
 * Keeps client-side timing state for bingo card animations and draws them from that state. sync()
 * takes the server's snapshot for one team, records when each slot newly became completed,
 * credited or winning, and keeps immutable copies to compare against the next sync. slot(),
 * lines() and notice() read those records together with now() and turn each slot's age in seconds
 * into eased rings, sweeps, badges and line bursts. announce() feeds the single notice banner.
 * clear() drops the card state, while skins and names cache player data for portraits and
 * contributor names.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.CardMilestones;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;

/** Client-side motion around completed cells and the team's earned lines. */
public final class CardPresentation {
    /**
     * Seconds that the ring, sweep and particle sting of a newly completed cell lasts.
     */
    private static final double CELL_STING_DURATION = 1.6;
    /**
     * Seconds the burst head takes to run from one end of a completed line to the other; the full
     * burst lasts LINE_BURST_DURATION.
     */
    private static final double LINE_BURST_HEAD_DURATION = 0.55;
    private static final double LINE_BURST_DURATION = 2.8;
    /** How long an obtained-at record is kept for the one-shot burst animations. */
    private static final double ANIMATION_HOLD = 3.5;

    /**
     * Slot id to the now() time it became done or changed credited player. Entries are pruned in
     * sync once older than ANIMATION_HOLD or once the slot is neither done nor credited.
     */
    private static final Map<String, Double> obtainedAt = new HashMap<>();
    /**
     * Slot id to the time it joined the winning set; kept only while the slot is still winning.
     */
    private static final Map<String, Double> winningAt = new HashMap<>();
    /**
     * The previous sync's snapshot, stored as immutable copies so the next sync can tell which
     * slots are new.
     */
    private static Map<String, UUID> contributors = Map.of();
    private static Set<String> completed = Set.of();
    private static Set<String> winning = Set.of();
    /**
     * Team the snapshot belongs to; when a sync arrives for a different team, all timing records
     * are dropped instead of animated.
     */
    private static UUID viewTeam;
    /** Last known skin texture per contributor. */
    private static final Map<UUID, Identifier> skins = new HashMap<>();
    /**
     * Last seen profile name per player, used by contributorName once the player is no longer in
     * the connection's player list.
     */
    private static final Map<UUID, String> names = new HashMap<>();
    /** The last announcement (PacketCardMoment), drawn by notice. */
    private static String noticeHeading = "";
    private static String noticeDetail = "";
    private static int noticeColour;
    /**
     * Starts far in the past so notice() draws nothing until announce is called.
     */
    private static double noticeAt = -100.0;

    private CardPresentation() {}

    /**
     * Seconds from System.nanoTime; only differences between two calls mean anything, so every age
     * here is now() minus a stored now().
     */
    private static double now() {
        return System.nanoTime() / 1_000_000_000.0;
    }

    /**
     * Clamped smoothstep: 0.25 gives 0.0625 * 2.5 = 0.15625, 0.5 gives 0.5, and anything at or
     * beyond 1 gives 1.
     */
    private static float smooth(double progress) {
        float value = (float) Math.clamp(progress, 0.0, 1.0);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Resets the card snapshot, timing and player caches; the announcement fields are left as they
     * are.
     */
    public static void clear() {
        obtainedAt.clear();
        contributors = Map.of();
        completed = Set.of();
        winning = Set.of();
        viewTeam = null;
        winningAt.clear();
        skins.clear();
        names.clear();
    }

    /** @param winningSlots slots to highlight as winning; a newly added one starts its arrival animation */
    public static void sync(UUID team, Set<String> done, Map<String, UUID> credits, Set<String> winningSlots) {
        // One timestamp is shared by every record made in this sync, so cells that arrive together
        // animate in step.
        double time = now();
        // For the same team, a slot animates when it is newly done or when its credited player
        // changes, even if it was already done.
        if (Objects.equals(viewTeam, team)) {
            for (String slot : done) {
                if (!completed.contains(slot)) obtainedAt.put(slot, time);
            }
            credits.forEach((slot, player) -> {
                if (!Objects.equals(contributors.get(slot), player)) obtainedAt.put(slot, time);
            });
            for (String slot : winningSlots) {
                if (!winning.contains(slot)) winningAt.put(slot, time);
            }
        } else {
            // After a team switch, nothing is recorded, so the other team's card appears without
            // replaying animations.
            obtainedAt.clear();
            winningAt.clear();
        }
        // Keep arrival times only for slots still shown; obtained-at records expire after the hold.
        winningAt.keySet().retainAll(winningSlots);
        obtainedAt.entrySet().removeIf(entry -> time - entry.getValue() > ANIMATION_HOLD
            || (!done.contains(entry.getKey()) && !credits.containsKey(entry.getKey())));
        viewTeam = team;
        // done, credits and winningSlots must be non-null and hold no null entries, since
        // Set.copyOf and Map.copyOf reject nulls.
        completed = Set.copyOf(done);
        contributors = Map.copyOf(credits);
        winning = Set.copyOf(winningSlots);
    }

    /**
     * Null texts become empty. The colour is masked to RGB so that notice() can OR its own fading
     * alpha over it.
     */
    public static void announce(String heading, String detail, int colour) {
        noticeHeading = heading == null ? "" : heading;
        noticeDetail = detail == null ? "" : detail;
        noticeColour = colour & 0xFFFFFF;
        noticeAt = now();
    }

    /**
     * Linear search of the scoreboard's team list. Returns null for a null id or an unknown team.
     */
    private static DyeColor teamColor(UUID teamId) {
        if (teamId != null) {
            for (ClientTeamScoreData.TeamEntry entry : ClientTeamScoreData.getTeamsSorted()) {
                if (teamId.equals(entry.teamId)) return entry.color;
            }
        }
        return null;
    }

    public static DyeColor viewedTeamColor(DyeColor fallback) {
        DyeColor color = teamColor(viewTeam);
        return color == null ? fallback : color;
    }

    /**
     * Moves each channel halfway to white: 0x3366CC becomes 0x99B2E5, because (51+255)/2 = 153,
     * (102+255)/2 = 178 and (204+255)/2 = 229.
     */
    private static int highlight(int rgb) {
        int red = (rgb >> 16 & 255), green = (rgb >> 8 & 255), blue = (rgb & 255);
        return ((red + 255) / 2) << 16 | ((green + 255) / 2) << 8 | ((blue + 255) / 2);
    }

    /** Framed panel tinted from the background colour, with an accent top edge. Skipped below 4px. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int size, int colour, int background) {
        if (size < 4) return;
        int frame = colour & 0xFFFFFF;
        int red = (int) (((background >> 16) & 255) * 0.28 + 11.52);
        int green = (int) (((background >> 8) & 255) * 0.28 + 19.439999999999998);
        int blue = (int) ((background & 255) * 0.28 + 29.52);
        g.fill(x, y, x + size, y + size, 0xE009101C);
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xD8000000 | red << 16 | green << 8 | blue);
        g.fill(x + 1, y + 1, x + size - 1, y + Math.max(2, size / 2), 0x182E4663);
        frame(g, x, y, size, 0x65000000 | frame);
        g.fill(x + 2, y + 1, x + size - 2, y + 2, 0xA0000000 | frame);
        g.fill(x + 2, y + size - 2, x + size - 2, y + size - 1, 0x70000000);
    }

    /**
     * Draws four one-pixel edges that stop short of the corners, so the four corner pixels stay
     * unpainted.
     */
    private static void frame(GuiGraphicsExtractor g, int x, int y, int size, int argb) {
        g.fill(x + 1, y, x + size - 1, y + 1, argb); g.fill(x + 1, y + size - 1, x + size - 1, y + size, argb);
        g.fill(x, y + 1, x + 1, y + size - 1, argb); g.fill(x + size - 1, y + 1, x + size, y + size - 1, argb);
    }

    /**
     * Draws the overlay for one card cell. Nothing is drawn for a hovered cell, a blank id or
     * cells under 8px. A winning cell that is not done gets the gold treatment unless shifted. A
     * done cell gets a tint, frame and bottom bar, the sting while young, a tick badge and the
     * contributor's face.
     */
    public static void slot(GuiGraphicsExtractor g, String slotId, int x, int y, int size,
                            DyeColor teamColor, boolean hovered, boolean shifted) {
        if (hovered || slotId == null || slotId.isBlank() || size < 8) return;
        double time = now();
        double age = time - obtainedAt.getOrDefault(slotId, -100.0);
        // Completion is the stored fact; the sting is the transient, and may have long finished.
        boolean done = teamColor != null || completed.contains(slotId);
        // Colour falls back from the given team to the viewed team, then to a fixed grey.
        DyeColor shown = teamColor == null ? viewedTeamColor(null) : teamColor;
        int shownColor = shown == null ? 0x91A4B8 : shown.getTextColor() & 0xFFFFFF;
        int shownHighlight = highlight(shownColor);
        // A new stratum is opened only when this cell will draw something.
        if (done || (winning.contains(slotId) && !shifted)) g.nextStratum();
        if (winning.contains(slotId) && !done && !shifted) {
            winningSlot(g, x, y, size, time, time - winningAt.getOrDefault(slotId, -100.0));
        }
        if (!done) return;
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0x24000000 | shownColor);
        frame(g, x, y, size, 0xE0000000 | shownColor);
        g.fill(x + 1, y + size - 2, x + size - 1, y + size - 1, 0xC0000000 | shownColor);
        // Two rings expand from the centre to the edge over 0.7s, the second 0.16s later. With
        // size 32, the inset runs from 14 down to 0 while alpha falls from 220 to 0.
        if (age >= 0.0 && age < CELL_STING_DURATION) {
            for (int ring = 0; ring < 2; ring++) {
                double wave = (age - ring * 0.16) / 0.70;
                if (wave < 0.0 || wave > 1.0) continue;
                float eased = smooth(wave);
                int inset = (int) ((size / 2 - 2) * (1.0F - eased));
                frame(g, x + inset, y + inset, size - inset * 2,
                    (int) (220.0 * (1.0 - wave)) << 24 | shownHighlight);
            }
            // A band 5px wide sweeps left to right across size+5 px in 0.45s. With size 32 at
            // 0.45s, scan is 37, so the clamped range 32..31 is empty and the band has left the
            // cell.
            int scan = (int) ((size + 5) * smooth(age / 0.45));
            int scanFrom = Math.max(1, scan - 5), scanTo = Math.min(size - 1, scan);
            if (scanTo > scanFrom) {
                g.fill(x + scanFrom, y + 1, x + scanTo, y + size - 1,
                    (int) (120.0 * (1.0 - age / CELL_STING_DURATION)) << 24 | shownHighlight);
            }
            int alpha = (int) (230.0F * (1.0F - smooth(age / CELL_STING_DURATION)));
            // Twelve dots spaced 30 degrees apart drift outward from 13% to 42% of the cell size
            // over 0.7s. They fade over the whole sting and are clipped to the cell's right and
            // bottom edges.
            for (int particle = 0; particle < 12; particle++) {
                double angle = particle * Math.PI / 6.0 + 0.25;
                double distance = size * (0.13 + 0.29 * smooth(age / 0.7));
                int px = x + size / 2 + (int) (Math.cos(angle) * distance);
                int py = y + size / 2 + (int) (Math.sin(angle) * distance);
                int particleSize = Math.max(1, size / 32);
                g.fill(px, py, Math.min(x + size, px + particleSize),
                    Math.min(y + size, py + particleSize), alpha << 24 | shownHighlight);
            }
        }
        // Badge side is size/4 clamped to 2..9 and bulges by a sine in the first half-second. Size
        // 32 gives 8, and at 0.25s adds min(3, 2) = 2 for 10.
        int swatch = Math.max(2, Math.min(9, size / 4));
        if (age >= 0.0 && age < 0.5) {
            swatch += (int) (Math.sin(Math.PI * age / 0.5) * Math.min(3, size / 12));
        }
        // Tick progress over 0.4s: the short stroke grows during the first half, and the long
        // stroke only during the second.
        float check = age < 0.4 ? smooth(age / 0.4) : 1.0F;
        int badgeX = x + size - swatch - 2;
        int badgeY = y + size - swatch - 2;
        g.fill(badgeX - 1, badgeY - 1, badgeX + swatch + 1, badgeY + swatch + 1, 0xED101C25);
        g.fill(badgeX, badgeY, badgeX + swatch, badgeY + swatch, 0xC0000000 | shownColor);
        // Weighted luma times 1000, with a maximum of 255000. Above 150000 the badge counts as
        // light and gets a dark tick, so white gives a dark mark.
        int brightness = ((shownColor >> 16) & 255) * 299 + ((shownColor >> 8) & 255) * 587 + (shownColor & 255) * 114;
        int mark = brightness > 150000 ? 0xFF101C25 : 0xFFF3F7FF;
        int thick = Math.max(1, swatch / 7);
        stroke(g, badgeX + swatch * 0.18, badgeY + swatch * 0.48,
            badgeX + swatch * 0.40, badgeY + swatch * 0.72, thick, mark, Math.min(1.0F, check * 2.0F));
        if (check > 0.5) {
            stroke(g, badgeX + swatch * 0.40, badgeY + swatch * 0.72,
                badgeX + swatch * 0.84, badgeY + swatch * 0.25, thick, mark, (check - 0.5) * 2.0);
        }
        UUID contributor = contributors.get(slotId);
        // The contributor's face sits in the bottom-left corner at the same size as the badge.
        if (contributor != null) portrait(g, contributor, x + 2, y + size - swatch - 2, swatch, shownColor);
    }

    private static void winningSlot(GuiGraphicsExtractor g, int x, int y, int size,
                                    double time, double age) {
        // Pulse swings between 0 and 1 with a 1.25s period and drives the fill alpha, the inner
        // frames and the bracket inset.
        double pulse = 0.5 + 0.5 * Math.sin(time * Math.PI * 1.6);
        int gold = 0xFFD36A;
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, (int) (10 + pulse * 14) << 24 | gold);
        frame(g, x, y, size, 0xFF000000 | gold);
        int guard = Math.max(1, Math.min(4, size / 10));
        for (int ring = 1; ring <= guard; ring++) {
            frame(g, x + ring, y + ring, size - ring * 2,
                (int) ((95 + 85 * pulse) / ring) << 24 | gold);
        }
        // Two bright points with fading tails travel the perimeter, half a lap apart.
        int perimeter = 4 * (size - 1);
        // The head moves size*2.6 px per second around a perimeter of 4*(size-1) pixels. floorMod
        // keeps it non-negative.
        int head = Math.floorMod((int) (time * size * 2.6 % perimeter), perimeter);
        int tail = Math.max(3, size / 3);
        for (int comet = 0; comet < 2; comet++) {
            for (int behind = tail; behind >= 0; behind--) {
                int position = Math.floorMod(head + comet * perimeter / 2 - behind, perimeter);
                // Maps a perimeter position to an edge pixel clockwise from the top-left. With
                // size 20, position 25 is side 1, offset 6, which gives pixel (19, 6) on the right
                // edge.
                int side = position / (size - 1), offset = position % (size - 1);
                int px = side == 0 ? offset : side == 1 ? size - 1
                    : side == 2 ? size - 1 - offset : 0;
                int py = side == 0 ? 0 : side == 1 ? offset : side == 2 ? size - 1
                    : size - 1 - offset;
                // Alpha rises from 255/(tail+1) at the end of the tail to 255 at the head.
                int fade = (int) (255.0 * (tail + 1 - behind) / (tail + 1));
                g.fill(x + px, y + py, x + Math.min(size, px + 2), y + Math.min(size, py + 2),
                    fade << 24 | 0xFFF5D6);
            }
        }
        // Pulsing corner brackets mark this specific square.
        int inset = 1 + (int) (pulse * Math.max(1, size / 16));
        int arm = Math.max(2, size / 5);
        int width = Math.max(1, size / 24);
        // Bit 0 of corner picks the right side and bit 1 the bottom. Each corner gets a horizontal
        // arm and then a vertical arm.
        for (int corner = 0; corner < 4; corner++) {
            boolean right = (corner & 1) != 0, bottom = (corner & 2) != 0;
            int cx = right ? x + size - inset - arm : x + inset;
            int cy = bottom ? y + size - inset - width : y + inset;
            g.fill(cx, cy, cx + arm, cy + width, 0xFFFFE7A0);
            cx = right ? x + size - inset - width : x + inset;
            cy = bottom ? y + size - inset - arm : y + inset;
            g.fill(cx, cy, cx + width, cy + arm, 0xFFFFE7A0);
        }
        // Arrival rings start at the edge and shrink inward by up to size/3-1 pixels over 0.85s,
        // the second 0.24s later; they are driven by winningAt.
        for (int ring = 0; ring < 2; ring++) {
            double wave = (age - ring * 0.24) / 0.85;
            if (wave < 0.0 || wave > 1.0) continue;
            int eased = (int) (smooth(wave) * Math.max(0, size / 3 - 1));
            frame(g, x + eased, y + eased, size - eased * 2,
                (int) (230.0 * (1.0 - wave)) << 24 | 0xFFF1B7);
        }
    }

    /** Render only the already-loaded client skin, falling back to the last known or default one. */
    private static void portrait(GuiGraphicsExtractor g, UUID player, int x, int y, int size, int team) {
        // Whenever the player is listed on the connection, their skin and name are cached.
        // Otherwise the cached skin is used, or the default skin for that UUID.
        Minecraft mc = Minecraft.getInstance();
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(player);
        if (info != null) {
            skins.put(player, info.getSkin().body().texturePath());
            names.put(player, info.getProfile().name());
        }
        Identifier skin = skins.getOrDefault(player, DefaultPlayerSkin.get(player).body().texturePath());
        g.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF000000 | team);
        // The 8x8 base face, then the hat layer over it.
        g.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 8.0F, 8.0F, size, size, 8, 8, 64, 64);
        g.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 40.0F, 8.0F, size, size, 8, 8, 64, 64);
    }

    /**
     * Returns an empty string when the slot has no credited player. Otherwise it uses the live
     * profile name, then the cached name, then a generic label.
     */
    public static String contributorName(String slotId) {
        UUID contributor = contributors.get(slotId);
        if (contributor == null) return "";
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(contributor);
        return info == null ? names.getOrDefault(contributor, "a teammate") : info.getProfile().name();
    }

    /**
     * Draws every completed line for each team colour, or only the scoreboard team's lines unless
     * completionView is set. Endpoints are cell centres, start + index * advance + cellSize/2. A
     * faint trace is always drawn, and a burst plays while the line is younger than
     * LINE_BURST_DURATION.
     */
    public static void lines(GuiGraphicsExtractor g, BingoCard card, Map<DyeColor, Set<String>> teamSlots,
    DyeColor scoreboardColor, boolean completionView, int startX, int startY, int cellSize,
    int advanceX, int advanceY) {
        String[][] cells = grid(card);
        double time = now();
        // Progress marks stay below the completion sting/badge, but above the card and its
        // ordinary dimming fill.
        g.nextStratum();
        teamSlots.forEach((teamColor, done) -> {
            if (teamColor == null || (!completionView && teamColor != scoreboardColor)) return;
            for (CardMilestones.Line line : CardMilestones.completedLines(cells, done)) {
                // The line's age runs from the latest obtained time among its required cells, so
                // the burst plays when the last needed cell arrives.
                double resolved = -100.0;
                for (String occupied : CardMilestones.required(cells, line)) {
                    resolved = Math.max(resolved, obtainedAt.getOrDefault(occupied, -100.0));
                }
                double age = time - resolved;
                double fromX = startX + line.x1() * advanceX + cellSize * 0.5;
                double fromY = startY + line.y1() * advanceY + cellSize * 0.5;
                double toX = startX + line.x2() * advanceX + cellSize * 0.5;
                double toY = startY + line.y2() * advanceY + cellSize * 0.5;
                int lineColor = teamColor.getTextColor() & 0xFFFFFF;
                // A persistent trace that stays after the burst animation.
                stroke(g, fromX, fromY, toX, toY, 3, 0x40000000 | highlight(lineColor), 1.0);
                stroke(g, fromX, fromY, toX, toY, 1, 0xB0000000 | lineColor, 1.0);
                // Cells with no timing record leave resolved at its default, and such lines only
                // get the trace.
                if (age < 0.0 || age >= LINE_BURST_DURATION) continue;

                float reach = smooth(age / LINE_BURST_HEAD_DURATION);
                // The fade starts at 1.30s and ends at 1.30 + 1.50 = 2.80s, which matches
                // LINE_BURST_DURATION.
                int fade = (int) (220.0F * (1.0F - smooth((age - 1.30) / 1.50)));
                stroke(g, fromX, fromY, toX, toY, Math.max(3, cellSize / 5), (fade / 3) << 24 | lineColor, reach);
                stroke(g, fromX, fromY, toX, toY, Math.max(1, cellSize / 14), fade << 24 | lineColor, reach);
                stroke(g, fromX, fromY, toX, toY, 1, (int) (fade * 0.8) << 24
                    | highlight(lineColor), reach);

                // Five beads leave 0.1s apart, starting 0.25s in, and each crosses the line in
                // 0.8s.
                for (int bead = 0; bead < 5; bead++) {
                    double beadAge = (age - 0.25 - bead * 0.10) / 0.80;
                    if (beadAge < 0.0 || beadAge > 1.0) continue;
                    int beadX = (int) (fromX + (toX - fromX) * beadAge);
                    int beadY = (int) (fromY + (toY - fromY) * beadAge);
                    int radius = Math.max(1, cellSize / 20);
                    g.fill(beadX - radius, beadY - radius, beadX + radius + 1, beadY + radius + 1,
                        fade << 24 | highlight(lineColor));
                }
                if (reach < 1.0F) {
                    int headX = (int) (fromX + (toX - fromX) * reach);
                    int headY = (int) (fromY + (toY - fromY) * reach);
                    g.fill(headX - 1, headY - 1, headX + 2, headY + 2, 0xFF000000 | highlight(lineColor));
                }
            }
        });
    }

    /** Integer-pixel line drawing; straight lines are a single fill, diagonals are stepped. */
    private static void stroke(GuiGraphicsExtractor g, double fromX, double fromY,
                               double toX, double toY, int width, int argb, double progress) {
        // Nothing is drawn for zero progress or a fully transparent colour.
        if (progress <= 0.0 || (argb >>> 24) == 0) return;
        // Axis-aligned lines become one rectangle cut at progress. Width is centred as width/2
        // before and (width+1)/2 after, so width 3 covers offsets -1 to +1.
        if (fromX == toX || fromY == toY) {
            int endX = (int) Math.round(fromX + (toX - fromX) * progress);
            int endY = (int) Math.round(fromY + (toY - fromY) * progress);
            g.fill((int) Math.min(fromX, endX) - width / 2, (int) Math.min(fromY, endY) - width / 2,
                (int) Math.max(fromX, endX) + (width + 1) / 2, (int) Math.max(fromY, endY) + (width + 1) / 2,
                argb);
            return;
        }
        // Diagonals place a width-sized square at each step, with the step count taken from the
        // longer axis span rounded up. Only the first steps*progress steps are drawn.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY))));
        int visible = (int) (steps * progress);
        for (int step = 0; step <= visible; step++) {
            int x = (int) Math.round(fromX + (toX - fromX) * step / steps);
            int y = (int) Math.round(fromY + (toY - fromY) * step / steps);
            g.fill(x - width / 2, y - width / 2, x + (width + 1) / 2, y + (width + 1) / 2, argb);
        }
    }

    /**
     * The array is indexed [y][x], and a null slot becomes an empty id.
     */
    static String[][] grid(BingoCard card) {
        String[][] slots = new String[card.getSize()][card.getSize()];
        for (int y = 0; y < slots.length; y++) {
            for (int x = 0; x < slots.length; x++) {
                BingoSlot slot = card.getSlot(x, y);
                slots[y][x] = slot == null ? "" : slot.getId();
            }
        }
        return slots;
    }

    /** The last announcement, centred near the top for ANIMATION_HOLD seconds, fading in and out. */
    public static void notice(GuiGraphicsExtractor g, int width, int height) {
        // A notice with both texts empty, or older than ANIMATION_HOLD, draws nothing.
        double age = now() - noticeAt;
        if (age < 0.0 || age >= ANIMATION_HOLD || (noticeHeading.isEmpty() && noticeDetail.isEmpty())) return;
        // Fades in over 0.25s and out over the final 0.6s. Below alpha 8 it is skipped.
        float shown = Math.min(smooth(age / 0.25), 1.0F - smooth((age - (ANIMATION_HOLD - 0.6)) / 0.6));
        int alpha = (int) (255.0F * shown);
        if (alpha < 8) return;
        Font font = Minecraft.getInstance().font;
        // The box is 16px wider than the wider text, and it grows from 16 to 27px tall when there
        // is a detail line.
        int boxWidth = Math.max(font.width(noticeHeading), font.width(noticeDetail)) + 16;
        int boxHeight = noticeDetail.isEmpty() ? 16 : 27;
        int x = (width - boxWidth) / 2, y = Math.max(4, height / 8);
        g.nextStratum();
        g.fill(x, y, x + boxWidth, y + boxHeight, (int) (0xE0 * shown) << 24 | 0x09101C);
        g.fill(x, y, x + boxWidth, y + 1, alpha << 24 | noticeColour);
        g.fill(x, y + boxHeight - 1, x + boxWidth, y + boxHeight, (int) (0x70 * shown) << 24 | noticeColour);
        g.centeredText(font, noticeHeading, width / 2, y + 4, alpha << 24 | highlight(noticeColour));
        if (!noticeDetail.isEmpty()) g.centeredText(font, noticeDetail, width / 2, y + 15, alpha << 24 | 0xDCE4EF);
    }
}
