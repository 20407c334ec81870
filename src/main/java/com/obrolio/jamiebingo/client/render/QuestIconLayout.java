/*
 * Centers a main icon of box minus 4, clamped to 1..24, in a square; box 32 gives main 24, offset
 * 4 and corner 14.
 */
package com.obrolio.jamiebingo.client.render;

public record QuestIconLayout(int mainX, int mainY, int mainSize, int cornerSize) {
    public static QuestIconLayout of(int box, boolean decorated) {
        int corner = Math.min(Math.max(2, box - 2), 2 * Math.max(2, Math.min(7, box / 4)));
        int main = Math.max(1, Math.min(24, box - 4));
        int offset = (box - main) / 2;
        return new QuestIconLayout(offset, offset, main, corner);
    }
}
