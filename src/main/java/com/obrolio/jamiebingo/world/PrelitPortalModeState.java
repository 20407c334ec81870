/*
 * Holds the prelit-portal mode in a volatile static, clamping it through BingoGameData both when
 * set and when read, and reports whether that mode prelights End portals.
 */
package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.data.BingoGameData;

public final class PrelitPortalModeState {
    private PrelitPortalModeState() {
    }

    /**
     * Starts at 0 until set is called; get still clamps it.
     */
    private static volatile int currentMode = 0;

    public static void set(int mode) {
        currentMode = BingoGameData.clampPrelitPortalsMode(mode);
    }

    public static int get() {
        return BingoGameData.clampPrelitPortalsMode(currentMode);
    }

    // modes 2 and 3 prelight End portals
    public static boolean isEndPrelitEnabled() {
        int mode = get();
        return mode == 2
                || mode == 3;
    }
}
