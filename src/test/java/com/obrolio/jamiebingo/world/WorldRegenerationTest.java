/*
 * Tests for WorldRegenerationManager, which rebuilds the play worlds in stages spread over server
 * ticks. The tests check that right clicks are blocked while a regeneration is queued. They record
 * each stage name from BingoGameData while ticking, and check that players end in the lobby box
 * and that the rebuilt world is a new level. The last test starts an online match and a per-player
 * game and checks that each player stands at the respawn point of their own play overworld.
 */
package com.obrolio.jamiebingo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketStartOnlineMatch;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class WorldRegenerationTest {

    @Test
    void clicksAreDeniedWhileTheWorldRegenerates() {
        TestGame game = new TestGame();
        // Queuing alone is enough to block item use; the interaction checks below run before any
        // tick.
        WorldRegenerationManager.queueRegeneration(game.server, "start_game");

        PlayerInteractEvent.RightClickItem click = new PlayerInteractEvent.RightClickItem(game.player, InteractionHand.MAIN_HAND);
        // post returns true when the event is cancelled, and the cancellation result is FAIL.
        assertTrue(PlayerInteractEvent.RightClickItem.BUS.post(click));
        assertEquals(InteractionResult.FAIL, click.getCancellationResult());
        PlayerInteractEvent.RightClickBlock block = new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.MAIN_HAND, BlockPos.ZERO);
        assertTrue(PlayerInteractEvent.RightClickBlock.BUS.post(block));
        // On a block click, both the block's use and the item's use are denied.
        assertEquals(Result.DENY, block.getUseBlock());
        assertEquals(Result.DENY, block.getUseItem());
        assertTrue(TestGame.chat(game.player).contains("Items are unavailable while the bingo world is regenerating."));

        game.tick(12);
        // Once 12 ticks have finished the regeneration, the same click is no longer cancelled.
        assertFalse(PlayerInteractEvent.RightClickItem.BUS.post(new PlayerInteractEvent.RightClickItem(game.player, InteractionHand.MAIN_HAND)));
    }

    @Test
    void regenerationRunsItsStagesMovesPlayersToTheLobbyAndEndsThePendingStart() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        // The player is moved into a finished play world and a stone block is placed at (1, 60,
        // 1). The next regeneration must leave a new level where that spot is air.
        PregameBoxManager.ensureBox(game.server, new BlockPos(0, 200, 0));
        SeparateDimensionsTest.regenerate(game);
        ServerLevel play = SeparateDimensionManager.overworldFor(game.server, data, game.player);
        game.player.teleportTo(play, 10, 70, 10, java.util.Set.of(), 0, 0, false);
        play.setBlock(new BlockPos(1, 60, 1), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);

        data.pendingStartAfterWorldRegen = true;
        // Two queue calls with different reasons lead to a single run, shown by each stage
        // appearing only once in the list.
        WorldRegenerationManager.queueRegeneration(game.server, "card_swap");
        WorldRegenerationManager.queueRegeneration(game.server, "start_game");
        List<String> stages = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // The stage is read before each tick, and an empty stage means no regeneration is
            // running.
            if (!data.worldRegenStage.isEmpty()) stages.add(data.worldRegenStage);
            game.tick(1);
        }
        assertEquals(List.of("queued", "starting", "moving_players", "saving", "waiting_recreate", "unloading",
                "deleting", "recreating", "preloading"), stages);
        // The regeneration clears the pending start flag as it ends.
        assertFalse(data.pendingStartAfterWorldRegen);
        // Players are moved out of the play world to the lobby overworld, inside the pregame box.
        assertSame(game.server.overworld(), game.player.level());
        assertTrue(PregameBoxManager.isInsideBox(game.player, data));
        ServerLevel fresh = SeparateDimensionManager.overworldFor(game.server, data, game.player);
        assertTrue(fresh != play && fresh.getBlockState(new BlockPos(1, 60, 1)).isAir());
    }

    /** The player's play overworld, whose path starts with pathPrefix; the player stands at its spawn. */
    private static ServerLevel atPlaySpawn(TestGame game, ServerPlayer player, String pathPrefix) {
        ServerLevel play = SeparateDimensionManager.overworldFor(game.server, BingoGameData.get(game.server), player);
        assertTrue(play.dimension().identifier().getPath().startsWith(pathPrefix));
        assertSame(play, player.level());
        // The player must stand exactly on the level's respawn position.
        assertEquals(play.getRespawnData().pos(), player.blockPosition());
        return play;
    }

    @Test
    void aSharedAndAPerPlayerGameStartEachPlayerAtTheSpawnOfTheirPlayOverworld() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = BingoGameData.get(game.server);
        // An online match regenerates shared play worlds, then starts.
        NetworkHandler.sendToServer(new PacketStartOnlineMatch("m-1", "{\"matchSeed\":1,\"cardSize\":3,\"playerCount\":2}"));
        game.tick(12);
        assertTrue(data.isActive());
        assertSame(atPlaySpawn(game, game.player, "generated/current/shared/"), atPlaySpawn(game, bob, "generated/current/shared/"));

        data.stopGame();
        // Stopping the game sends players back to the lobby overworld.
        assertSame(game.server.overworld(), bob.level(), "after the game the players are back in the lobby");
        // In per-player mode each player gets a separate play overworld, and each still starts at
        // its spawn.
        data.worldSeparateDimensionsMode = 2;
        game.play();
        assertTrue(atPlaySpawn(game, game.player, "generated/current/player/") != atPlaySpawn(game, bob, "generated/current/player/"));
    }
}
