/*
 * Tests for importing a world save as the template that play worlds are regenerated from.
 * savedWorld writes a small save, a compressed level.dat with a spawn and one region file, into a
 * new temporary folder. The tests send PacketImportCustomWorld either through NetworkHandler as
 * the local player or by calling handle with Bob as the sender. They then tick the server and
 * check chat, the import flags in BingoGameData, the copied template files and the regenerated
 * dimension. The import is checked along three paths: a successful import, the refusals, and a
 * folder typed into the world settings screen.
 */
package com.obrolio.jamiebingo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketImportCustomWorld;
import com.obrolio.jamiebingo.network.packet.PacketRequestOpenWorldSettings;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.network.CustomPayloadEvent;
import org.junit.jupiter.api.Test;

class CustomWorldImportTest {
    /**
     * The exact refusal text is compared by equality, so the second test can count how many times
     * it arrived.
     */
    private static final String REFUSED = "[Bingo] A custom world can only be imported while the lobby is idle.";

    /** A world save in the game's saves folder, beside the world being played. */
    private static Path savedWorld() throws Exception {
        // The saves folder under the game directory is created if it is missing. This gives a save
        // that the import accepts.
        return savedWorld(Files.createDirectories(TestGame.GAME_DIR.resolve("saves")));
    }

    private static Path savedWorld(Path folder) throws Exception {
        // Each call gets a fresh temporary parent, so several saves in one run never collide even
        // though every save is named MyMap.
        Path world = Files.createTempDirectory(folder, "jamiebingo-import").resolve("MyMap");
        CompoundTag data = new CompoundTag();
        // The spawn written here comes back as worldImportedSpawnX, which must equal 5 after the
        // import.
        data.putInt("SpawnX", 5);
        data.putInt("SpawnY", 70);
        data.putInt("SpawnZ", -3);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        // level.dat is written as gzip-compressed NBT with the spawn inside a "Data" compound.
        NbtIo.writeCompressed(root, world.resolve("level.dat"));
        Files.createDirectories(world.resolve("region"));
        // The region file holds plain text. After the import only its presence at the copied paths
        // is checked.
        Files.writeString(world.resolve("region/r.0.0.mca"), "chunks");
        return world;
    }

    @Test
    void importingCopiesTheTemplateAndRegeneratesFromIt() throws Exception {
        TestGame game = new TestGame();
        // The pregame box is built so the lobby counts as idle. The refusal test shows that an
        // import is turned down once pregameBoxActive is false.
        PregameBoxManager.ensureBox(game.server, new BlockPos(0, 200, 0));
        BingoGameData data = BingoGameData.get(game.server);
        NetworkHandler.sendToServer(new PacketImportCustomWorld(savedWorld().toString(), 0, false, true, false, 0));
        // Polls for up to 500 ticks, sleeping 2 ms each time, until the import has queued a
        // regeneration. The sleep lets wall-clock time pass between ticks.
        for (int i = 0; i < 500 && !data.worldRegenQueued; i++) {
            game.tick(1);
            Thread.sleep(2);
        }
        assertTrue(TestGame.chat(game.player).contains("[Bingo] Imported 'MyMap'. Regenerating playable worlds from the template..."));
        Path worldDir = game.server.getWorldPath(LevelResource.ROOT);
        // The save's region folder is copied under the world's
        // jamiebingo/imported_world_template/overworld.
        assertTrue(Files.exists(worldDir.resolve("jamiebingo/imported_world_template/overworld/region/r.0.0.mca")));
        assertTrue(data.worldUseImportedTemplate);
        assertEquals(5, data.worldImportedSpawnX);

        // Twelve more ticks let the queued regeneration run to its end.
        game.tick(12);
        assertFalse(data.worldRegenInProgress);
        // An imported template gives a shared overworld under imported/<dimension
        // id>/shared/overworld, and its folder under dimensions/jamiebingo must hold the copied
        // region file.
        String owner = "imported/" + data.worldImportedDimensionId + "/shared/overworld";
        assertNotNull(SeparateDimensionManager.overworldFor(game.server, data, game.player));
        assertTrue(SeparateDimensionManager.overworldFor(game.server, data, game.player).dimension().identifier().getPath().equals(owner));
        assertTrue(Files.exists(worldDir.resolve("dimensions/jamiebingo/" + owner + "/region/r.0.0.mca")));
    }

    @Test
    void importIsRefusedUnlessTheLobbyIsIdleTheSenderIsTheHostAndTheSaveIsInTheSavesFolder() throws Exception {
        TestGame game = new TestGame();
        String world = savedWorld().toString();
        BingoGameData data = BingoGameData.get(game.server);
        ServerPlayer bob = game.join("Bob");
        // handle is called with Bob's context so the sender is Bob, who is neither host nor
        // operator. His request is refused with a single chat line.
        PacketImportCustomWorld.handle(new PacketImportCustomWorld(world, 0, false, true, false, 0),
                new CustomPayloadEvent.Context(bob, game.server::execute));
        // This save lies outside the saves folder. The failure is reported in chat a little later,
        // so the test waits for it instead of ticking a fixed count.
        NetworkHandler.sendToServer(new PacketImportCustomWorld(savedWorld(Files.createTempDirectory("elsewhere")).toString(), 0, false, true, false, 0));
        game.waitUntil(() -> TestGame.chat(game.player).stream().anyMatch(line -> line.startsWith("[Bingo] Custom world import failed")));
        assertEquals(List.of("[Bingo] Only the host or an operator can import a custom world."), TestGame.chat(bob));
        assertFalse(data.worldUseImportedTemplate);

        // A running game makes the lobby not idle, so the import is refused.
        data.active = true;
        NetworkHandler.sendToServer(new PacketImportCustomWorld(world, 0, false, true, false, 0));
        game.tick(2);
        assertTrue(TestGame.chat(game.player).contains(REFUSED));

        // With no game running but the pregame box inactive, the import is refused again. The
        // refusal text therefore appears twice in total.
        data.active = false;
        data.pregameBoxActive = false;
        NetworkHandler.sendToServer(new PacketImportCustomWorld(world, 0, false, true, false, 0));
        game.tick(2);
        assertEquals(2, TestGame.chat(game.player).stream().filter(REFUSED::equals).count());
        assertFalse(BingoGameData.get(game.server).worldUseImportedTemplate);
    }

    @Test
    void theSettingsScreenImportsTheTypedFolderAndRefusesAnEmptyOne() throws Exception {
        TestGame game = new TestGame();
        // This position is inside the lobby box, which the settings request needs in order to open
        // the screen.
        game.player.setPos(5.5, 66, 5.5);
        NetworkHandler.sendToServer(new PacketRequestOpenWorldSettings());
        game.tick(2);
        // Importing with the folder field still empty gives a prompt to select a save, not an
        // import.
        game.click("Import World");
        game.tick(2);
        assertTrue(TestGame.chat(game.player).contains("[Bingo] Select a world save before generating."));

        // Among the screen's edit boxes, the second one (index 1) is the folder field.
        EditBox folder = game.minecraft.gui.screen().children().stream().filter(EditBox.class::isInstance)
                .map(EditBox.class::cast).toList().get(1);
        // Clicking 2 pixels inside the box focuses it, so the typed text goes into it.
        game.minecraft.click(folder.getX() + 2, folder.getY() + 2, 0);
        game.minecraft.type(savedWorld().toString());
        game.click("Import World");
        game.waitUntil(() -> TestGame.chat(game.player).contains("[Bingo] Imported 'MyMap'. Regenerating playable worlds from the template..."));
        assertTrue(BingoGameData.get(game.server).worldUseImportedTemplate);
    }
}
