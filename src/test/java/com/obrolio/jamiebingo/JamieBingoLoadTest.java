/*
 * Boots the game through TestGame and checks that the mod instance is loaded, that its workbench
 * block is registered under the mod's id, and that the client and server share one player named
 * Tester. It then runs 20 ticks and stops the server, after which the world's level file must be
 * on disk.
 */
package com.obrolio.jamiebingo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.obrolio.jamiebingo.block.ModBlocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

class JamieBingoLoadTest {
    @Test
    void modLoadsPlayerJoinsAndServerTicks() {
        TestGame game = new TestGame();

        assertTrue(ModLoader.loadMods().get(JamieBingo.MOD_ID) instanceof JamieBingo);
        assertEquals(ModBlocks.QUEST_MAKER_WORKBENCH.get(), BuiltInRegistries.BLOCK.getValue(Identifier.parse("jamiebingo:quest_maker_workbench")));
        assertEquals("Tester", game.player.getGameProfile().name());
        // Equal UUIDs show the client's player and the server's first player are the same login.
        assertEquals(game.minecraft.player.getUUID(), game.player.getUUID());

        game.tick(20);
        assertEquals(20, game.server.getTickCount());
        // The server is stopped before the file check so the world has been written out when it
        // runs.
        game.server.stopServer();
        assertTrue(Files.isRegularFile(TestGame.GAME_DIR.resolve("saves/world/level.dat")));
    }
}
