/*
 * Pure functions, centred on the origin, that give lobby atrium coordinates and block names: pad
 * positions on a ring, which pad a point stands on, platform height steps by distance, and the
 * shell and floor block at each cell.
 */
package com.obrolio.jamiebingo.world;

/** Pure coordinate helpers for the lobby atrium. */
public final class LobbyAtriumLayout {
    public static final int PAD_RADIUS = 2;

    private LobbyAtriumLayout() {}

    // Sixteen pads sit on a circle of radius 24, offset by half a step.
    public static int padX(int pad) {
        // For example, pad 0 is at angle π/16: 24·cos ≈ 23.54, which rounds to x = 24, and 24·sin
        // ≈ 4.68, which rounds to z = 5.
        return (int) Math.round(24.0 * Math.cos(Math.PI / 16.0 + pad * Math.PI / 8.0));
    }

    public static int padZ(int pad) {
        return (int) Math.round(24.0 * Math.sin(Math.PI / 16.0 + pad * Math.PI / 8.0));
    }

    /**
     * Returns the height steps from the horizontal distance; for example, (6, 3) has radius ≈
     * 6.71, which gives 3.
     */
    public static int platformHalfSteps(int x, int z) {
        double radius = Math.hypot(x, z);
        if (radius <= 5.5) return 4;
        if (radius <= 7.0) return 3;
        if (radius <= 8.5) return 2;
        if (radius <= 10.0) return 1;
        return 0;
    }

    /**
     * A point counts only at heights 1.95 to 2.35 and inside the five-wide square from padX−2 up
     * to, but not including, padX+3. The lowest-numbered matching pad wins, and -1 means none.
     */
    public static int padAt(double x, double y, double z) {
        if (y < 1.95D || y > 2.35D) return -1;
        for (int pad = 0; pad < 16; pad++) {
            if (x >= padX(pad) - PAD_RADIUS && x < padX(pad) + PAD_RADIUS + 1
                    && z >= padZ(pad) - PAD_RADIUS && z < padZ(pad) + PAD_RADIUS + 1) {
                return pad;
            }
        }
        return -1;
    }

    public static String shell(int x, int y, int z) {
        if (y == 0) return "deepslate_tiles";
        if (y == 40) return x % 10 == 0 || z % 10 == 0 ? "smooth_quartz" : "light_blue_stained_glass";
        if (y <= 2 || y >= 38) return "polished_deepslate";
        boolean wall = Math.abs(x) == 40 && z % 10 == 0 || Math.abs(z) == 40 && x % 10 == 0;
        return wall ? (y % 8 == 0 ? "sea_lantern" : "smooth_quartz") : "light_blue_stained_glass";
    }

    /**
     * The checks go in precedence order: the ring of radius 11 and the lines at ±36, then the
     * central cross, then its edge, then a six-block checkerboard.
     */
    public static String floor(int x, int z) {
        double r = Math.sqrt(x * x + z * z);
        if (r >= 11 && r < 12 || Math.abs(x) == 36 || Math.abs(z) == 36) return "sea_lantern";
        if (Math.abs(x) <= 2 || Math.abs(z) <= 2) return "smooth_quartz";
        if (Math.abs(x) == 3 || Math.abs(z) == 3) return "oxidized_cut_copper";
        return (Math.floorDiv(x, 6) + Math.floorDiv(z, 6)) % 2 == 0 ? "deepslate_tiles" : "polished_deepslate";
    }
}
