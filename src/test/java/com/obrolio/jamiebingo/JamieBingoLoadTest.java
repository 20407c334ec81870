package com.obrolio.jamiebingo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.obrolio.jamiebingo.block.ModBlocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JamieBingoLoadTest {
    @TempDir
    Path gameDir;

    @Test
    void modLoadsPlayerJoinsAndServerTicks() {
        TestGame game = new TestGame(gameDir);

        assertTrue(ModLoader.loadMods().get(JamieBingo.MOD_ID) instanceof JamieBingo);
        assertEquals(ModBlocks.QUEST_MAKER_WORKBENCH.get(), BuiltInRegistries.BLOCK.getValue(Identifier.parse("jamiebingo:quest_maker_workbench")));
        assertEquals("Tester", game.player.getGameProfile().name());
        assertEquals(game.minecraft.player.getUUID(), game.player.getUUID());

        game.tick(20);
        assertEquals(20, game.server.getTickCount());
        game.server.stopServer();
        assertTrue(Files.isRegularFile(gameDir.resolve("saves/world/level.dat")));
    }
}
