/*
 * Computes where a grid of square cells sits on screen: one cell size that fits both axes, then a
 * default or caller-given position, then a clamp that keeps the grid inside the screen margins.
 */
package com.obrolio.jamiebingo.dropslots;

public record DropSlotsLayout(int x, int y, int cell, int width, int height) {
    public static DropSlotsLayout compute(int screenWidth, int screenHeight, int columns, int rows, boolean fullscreen, float sizePercent, boolean positioned, int positionX, int positionY) {
        int availableWidth = Math.max(columns, screenWidth - 20), availableHeight = Math.max(rows, screenHeight - 42);
        double ratio = fullscreen ? 0.9 : 0.5;
        int fittingCell = Math.max(1, Math.min(availableWidth / columns, availableHeight / rows));
        // Example with a 400x300 screen, a 5x5 grid, windowed, size 1: available area 380x258, cap
        // min(76, 51) = 51, cell (int)min(38, 25.8) = 25, grid 125x125 at x = 400-125-10 = 265, y
        // = 16.
        int cell = Math.clamp((int)(Math.min(availableWidth * ratio / columns, availableHeight * ratio / rows) * Math.max(0.1F, sizePercent)), 1, fittingCell);
        int width = cell * columns, height = cell * rows;
        int x = positioned ? positionX : (fullscreen ? (screenWidth - width) / 2 : screenWidth - width - 10);
        int y = positioned ? positionY : (fullscreen ? (screenHeight - height) / 2 : 16);
        x = Math.clamp(x, 2, Math.max(2, screenWidth - width - 2));
        y = Math.clamp(y, 16, Math.max(16, screenHeight - height - 22));
        return new DropSlotsLayout(x, y, cell, width, height);
    }
}
