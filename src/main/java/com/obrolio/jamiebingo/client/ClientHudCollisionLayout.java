/*
 * Keeps a per-frame list of screen rectangles that other HUD elements occupy, and picks a spot for
 * the status-effect icon group that overlaps none of them. beginFrame clears the list and reserves
 * the hotbar. reserve adds padded rectangles. findStatusEffectPlacement tries positions aligned to
 * the screen edges and to each reserved rectangle, and favours the top-right. The state is static
 * and shared, so callers begin the frame, then reserve each element they draw, then ask for a
 * placement. A placement request with a different screen size calls beginFrame, which drops all
 * earlier reservations.
 */
package com.obrolio.jamiebingo.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ClientHudCollisionLayout {
    private static final int EDGE_MARGIN = 1;
    private static final int GAP = 4;

    /**
     * Holds rectangles already grown by GAP and clipped to the frame; beginFrame clears it.
     */
    private static final List<Rect> RESERVED = new ArrayList<>();
    /**
     * A value of -1 means no frame has begun, so reserve ignores calls until beginFrame sets a
     * positive size.
     */
    private static int frameWidth = -1;
    private static int frameHeight = -1;

    private ClientHudCollisionLayout() {
    }

    public static void beginFrame(int screenWidth, int screenHeight) {
        // Clamping to at least 1 keeps the size positive, so reserve still accepts rectangles on a
        // zero-size screen.
        frameWidth = Math.max(1, screenWidth);
        frameHeight = Math.max(1, screenHeight);
        RESERVED.clear();

        // Reserve the hotbar area at the bottom centre of the screen.
        reserve(frameWidth / 2 - 112, frameHeight - 34, 224, 34);
    }

    public static void reserve(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0 || frameWidth <= 0 || frameHeight <= 0) {
            return;
        }

        // Each reservation grows by GAP on every side and is then clipped to the screen: x=10 and
        // width=20 on a 100-wide screen give left 6 and right 34.
        int left = clamp(x - GAP, 0, frameWidth);
        int top = clamp(y - GAP, 0, frameHeight);
        int right = clamp(x + width + GAP, 0, frameWidth);
        int bottom = clamp(y + height + GAP, 0, frameHeight);
        // A rectangle lying wholly off-screen clips to zero width or height and is dropped.
        if (right <= left || bottom <= top) {
            return;
        }

        RESERVED.add(new Rect(left, top, right, bottom));
    }

    public static Placement findStatusEffectPlacement(int screenWidth, int screenHeight, int beneficialCount, int harmfulCount) {
        int safeWidth = Math.max(1, screenWidth);
        int safeHeight = Math.max(1, screenHeight);
        if (safeWidth != frameWidth || safeHeight != frameHeight) {
            beginFrame(safeWidth, safeHeight);
        }

        int maxCount = Math.max(beneficialCount, harmfulCount);
        // Each icon is 24 wide with a 25-pixel stride, and the wider row sets the width, so 3
        // beneficial and 1 harmful give 24+2*25=74; each non-empty kind adds a row with a 26-pixel
        // stride, so both kinds give a height of 50.
        int groupWidth = maxCount <= 0 ? 0 : 24 + Math.max(0, maxCount - 1) * 25;
        int rows = (beneficialCount > 0 ? 1 : 0) + (harmfulCount > 0 ? 1 : 0);
        int groupHeight = rows <= 0 ? 0 : 24 + Math.max(0, rows - 1) * 26;

        // With no effects this returns a fixed top-right spot (width minus 25, y 1) without
        // checking collisions.
        if (groupWidth <= 0 || groupHeight <= 0) {
            return new Placement(Math.max(1, safeWidth - 25), 1);
        }

        groupWidth = Math.min(groupWidth, Math.max(1, safeWidth - EDGE_MARGIN * 2));
        groupHeight = Math.min(groupHeight, Math.max(1, safeHeight - EDGE_MARGIN * 2));

        // LinkedHashSet drops duplicate coordinates but keeps insertion order, so the right-edge x
        // and the top y are tried first and win ties, because the score must be strictly lower to
        // replace the best.
        Set<Integer> candidateXs = new LinkedHashSet<>();
        Set<Integer> candidateYs = new LinkedHashSet<>();
        candidateXs.add(safeWidth - groupWidth - EDGE_MARGIN);
        candidateXs.add(EDGE_MARGIN);
        candidateYs.add(EDGE_MARGIN);
        candidateYs.add(safeHeight - groupHeight - EDGE_MARGIN);

        // These candidates sit just left, right, above or below each reservation, GAP beyond its
        // already padded edge.
        for (Rect rect : RESERVED) {
            candidateXs.add(rect.left - groupWidth - GAP);
            candidateXs.add(rect.right + GAP);
            candidateYs.add(rect.top - groupHeight - GAP);
            candidateYs.add(rect.bottom + GAP);
        }

        Placement best = null;
        long bestScore = Long.MAX_VALUE;

        for (int rawY : candidateYs) {
            // Clamping pulls off-screen candidates back inside the margins; a clamped candidate
            // can then overlap something and is skipped.
            int y = clamp(rawY, EDGE_MARGIN, Math.max(EDGE_MARGIN, safeHeight - groupHeight - EDGE_MARGIN));
            for (int rawX : candidateXs) {
                int x = clamp(rawX, EDGE_MARGIN, Math.max(EDGE_MARGIN, safeWidth - groupWidth - EDGE_MARGIN));
                Rect candidate = new Rect(x, y, x + groupWidth, y + groupHeight);
                if (collides(candidate)) {
                    continue;
                }

                // Prefer top-right first, then minimal vertical drift.
                long distanceFromRight = (long) safeWidth - candidate.right;
                // Each pixel of distance from the right edge costs 3 and each pixel from the top
                // costs 2: a 74-wide group at x=325, y=1 on a 400-wide screen has right edge 399,
                // so its score is 1*3+1*2=5.
                long score = distanceFromRight * 3L + candidate.top * 2L;
                if (score < bestScore) {
                    bestScore = score;
                    best = new Placement(x, y);
                }
            }
        }

        if (best != null) {
            return best;
        }

        // Fallback scan when all neat anchors collide.
        for (int y = EDGE_MARGIN; y <= safeHeight - groupHeight - EDGE_MARGIN; y += 2) {
            for (int x = safeWidth - groupWidth - EDGE_MARGIN; x >= EDGE_MARGIN; x -= 2) {
                Rect candidate = new Rect(x, y, x + groupWidth, y + groupHeight);
                if (!collides(candidate)) {
                    return new Placement(x, y);
                }
            }
        }

        // As a last resort, returns the bottom-right corner even if it overlaps a reservation.
        return new Placement(Math.max(EDGE_MARGIN, safeWidth - groupWidth - EDGE_MARGIN),
                Math.max(EDGE_MARGIN, safeHeight - groupHeight - EDGE_MARGIN));
    }

    private static boolean collides(Rect candidate) {
        for (Rect reserved : RESERVED) {
            // The comparisons are strict, so rectangles that only share an edge don't collide.
            if (candidate.left < reserved.right
                    && candidate.right > reserved.left
                    && candidate.top < reserved.bottom
                    && candidate.bottom > reserved.top) {
                return true;
            }
        }
        return false;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Top-left pixel of the icon group.
     */
    public record Placement(int x, int y) {
    }

    /**
     * The right and bottom edges are exclusive, as the overlap test and the width maths assume.
     */
    private record Rect(int left, int top, int right, int bottom) {
    }
}
