/*
 * Tests for prelit portals, which light nether portals at obsidian or fill end portal rings near
 * players while a game runs. playing marks the server's game data active from tick 0 with a chosen
 * prelitPortalsMode, without going through play(). The tests then place blocks and tick 45 times
 * to let the scan run. Mode 1 lights nether portals. Mode 2 fills stronghold rings and leaves
 * obsidian alone. Mode 3 is exercised in a regenerated play overworld.
 */
package com.obrolio.jamiebingo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.data.BingoGameData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import org.junit.jupiter.api.Test;

class PrelitPortalsTest {

    /**
     * Sets only the fields the portal scan needs, and returns the data so a caller can pass it
     * straight on.
     */
    private static BingoGameData playing(TestGame game, int mode) {
        BingoGameData data = BingoGameData.get(game.server);
        data.active = true;
        data.gameStartTick = 0;
        data.prelitPortalsMode = mode;
        return data;
    }

    @Test
    void netherModeLightsAPortalAtObsidianNearThePlayer() {
        TestGame game = new TestGame();
        playing(game, 1);
        ServerLevel level = game.server.overworld();
        // A single obsidian block at (5, 60, 5) is enough. The scan builds the rest of the frame,
        // for example obsidian at (4, 62, 5), and fills the inside with X-axis portal blocks
        // starting at (5, 61, 5).
        level.setBlock(new BlockPos(5, 60, 5), Blocks.OBSIDIAN.defaultBlockState(), 3);
        // Forty-five ticks give the periodic scan time to reach the placed blocks.
        game.tick(45);
        assertTrue(level.getBlockState(new BlockPos(5, 61, 5)).is(Blocks.NETHER_PORTAL));
        assertEquals(Direction.Axis.X, level.getBlockState(new BlockPos(6, 63, 5)).getValue(NetherPortalBlock.AXIS));
        assertTrue(level.getBlockState(new BlockPos(4, 62, 5)).is(Blocks.OBSIDIAN));
    }

    @Test
    void endModeFillsAStrongholdRingAndLeavesObsidianAlone() {
        TestGame game = new TestGame();
        playing(game, 2);
        ServerLevel level = game.server.overworld();
        level.setBlock(new BlockPos(5, 60, 5), Blocks.OBSIDIAN.defaultBlockState(), 3);
        // The ring sits at (20, 50, 20), away from the obsidian.
        BlockPos center = ring(level, new BlockPos(20, 50, 20));
        game.tick(45);
        assertTrue(level.getBlockState(center).is(Blocks.END_PORTAL));
        assertTrue(level.getBlockState(center.offset(1, 0, -1)).is(Blocks.END_PORTAL));
        // The frame at centre+(0, 0, 2) gets an eye. In end mode the obsidian at (5, 60, 5) gets
        // no nether portal.
        assertTrue(level.getBlockState(center.offset(0, 0, 2)).getValue(EndPortalFrameBlock.HAS_EYE));
        assertFalse(level.getBlockState(new BlockPos(5, 61, 5)).is(Blocks.NETHER_PORTAL));
    }

    /** A stronghold's ring of twelve frames, without corners, around the center. */
    private static BlockPos ring(ServerLevel level, BlockPos center) {
        // d runs over -1, 0, 1 on each of the four sides 2 blocks from the centre: 3 frames by 4
        // sides gives 12. The corners at (±2, ±2) are never placed.
        for (int d = -1; d <= 1; d++) {
            for (BlockPos frame : new BlockPos[] {center.offset(d, 0, -2), center.offset(d, 0, 2), center.offset(-2, 0, d), center.offset(2, 0, d)}) {
                level.setBlock(frame, Blocks.END_PORTAL_FRAME.defaultBlockState(), 3);
            }
        }
        return center;
    }

    @Test
    void theScanAroundThePlayerLightsARingBeyondTheChunksNearThem() {
        TestGame game = new TestGame();
        playing(game, 2);
        // At (34, 50, 34) the ring lies beyond the chunks nearest the player at spawn, and the
        // scan must still reach it.
        BlockPos center = ring(game.server.overworld(), new BlockPos(34, 50, 34));
        game.tick(45);
        assertTrue(game.server.overworld().getBlockState(center).is(Blocks.END_PORTAL));
    }

    @Test
    void aBrokenFrameInAPlayOverworldIsLit() {
        TestGame game = new TestGame();
        // Regeneration first creates the play overworld. The player is then moved into it so the
        // scan runs there.
        SeparateDimensionsTest.regenerate(game);
        ServerLevel level = SeparateDimensionManager.overworldFor(game.server, playing(game, 3), game.player);
        game.player.teleportTo(level, 0.5, 64, 0.5, java.util.Set.of(), 0, 0, false);
        // Two stacked obsidian blocks form a partial frame, which is completed and lit, with
        // portal at (6, 62, 5).
        level.setBlock(new BlockPos(5, 60, 5), Blocks.OBSIDIAN.defaultBlockState(), 3);
        level.setBlock(new BlockPos(5, 61, 5), Blocks.OBSIDIAN.defaultBlockState(), 3);
        game.tick(45);
        assertTrue(level.getBlockState(new BlockPos(6, 62, 5)).is(Blocks.NETHER_PORTAL));
    }
}
