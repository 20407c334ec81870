package com.obrolio.jamiebingo.bingo;

/** A square grid of goals; an empty cell holds null. */
public class BingoCard {
    private final int size;
    private final BingoSlot[][] grid;

    public BingoCard(int size) {
        this.size = Math.max(0, size);
        this.grid = new BingoSlot[this.size][this.size];
    }

    public int getSize() {
        return size;
    }

    /** Null for an empty cell or a position off the card. */
    public BingoSlot getSlot(int x, int y) {
        if (x < 0 || y < 0 || x >= size || y >= size) return null;
        return grid[y][x];
    }

    public void setSlot(int x, int y, BingoSlot slot) {
        if (x < 0 || y < 0 || x >= size || y >= size) {
            throw new IndexOutOfBoundsException("Cell " + x + "," + y + " is off a card of size " + size);
        }
        grid[y][x] = slot;
    }
}
