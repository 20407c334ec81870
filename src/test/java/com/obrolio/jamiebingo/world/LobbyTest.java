/*
 * Tests for the lobby box that a joining player finds at the world spawn: the team pads, the world
 * settings screen, the lobby world wall and the card-swap waiting room. The tests move the player
 * or click on the client screen through TestGame. They then tick client and server together and
 * compare TeamData, BingoGameData and the screen labels with what the server sent. They also check
 * that the world settings screen keeps showing the server's settings, that edits are refused once
 * a game runs, and that seed keys typed ahead of their echoes are kept.
 */
package com.obrolio.jamiebingo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.client.ClientGameState;
import com.obrolio.jamiebingo.client.ClientWorldSettingsStore;
import com.obrolio.jamiebingo.client.screen.BingoWorldSettingsScreen;
import com.obrolio.jamiebingo.client.screen.LobbyWorldWallScreen;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.item.WorldSettingsItem;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.PacketSyncPreferredTeamColor;
import com.obrolio.jamiebingo.network.packet.PacketRequestOpenWorldSettings;
import com.obrolio.jamiebingo.network.packet.PacketWorldSettingsState;
import com.obrolio.jamiebingo.rng.CompetitiveRngManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class LobbyTest {
    /** The box a joining player finds at the world spawn. */
    private static final BlockPos CORE = new BlockPos(0, 64, 0);

    @Test
    void standingOnAPadJoinsThatTeam() {
        TestGame game = new TestGame();
        // A fresh game already has the lobby: chiseled quartz at the core and 18 armor stands in
        // the overworld.
        assertTrue(game.server.overworld().getBlockState(CORE).is(Blocks.CHISELED_QUARTZ_BLOCK));
        assertEquals(18, game.server.overworld().getEntities().stream().filter(e -> e instanceof ArmorStand).count());

        int pad = DyeColor.LIME.getId();
        // The pad offsets for a dye id are relative to CORE. The +0.5 centres the player on the
        // block, 2 blocks above the core.
        game.player.setPos(CORE.getX() + LobbyAtriumLayout.padX(pad) + 0.5, CORE.getY() + 2, CORE.getZ() + LobbyAtriumLayout.padZ(pad) + 0.5);
        // Twelve ticks give the server time to notice the player standing on the pad.
        game.tick(12);

        TeamData teams = TeamData.get(game.server);
        // Standing on the lime pad puts the player on a lime team. The client's preferred color is
        // updated by exactly one sync packet.
        assertEquals(DyeColor.LIME, teams.getColorForTeam(teams.getTeamForPlayer(game.player.getUUID())));
        assertEquals(DyeColor.LIME.getId(), ClientGameState.preferredTeamColorId);
        assertEquals(1, TestGame.received(game.player, PacketSyncPreferredTeamColor.class).size());
        assertTrue(TestGame.chat(game.player).contains("Joined lime team"));
    }

    @Test
    void worldSettingsOpenOnlyForAPlayerInsideTheBox() {
        TestGame game = new TestGame();
        // The seed text is set on the server before the screen opens, so the screen must show the
        // server's value.
        BingoGameData.get(game.server).worldSetSeedText = "777";
        game.player.setPos(5.5, CORE.getY() + 2, 5.5);
        NetworkHandler.sendToServer(new PacketRequestOpenWorldSettings());
        game.tick(2);
        // One state came at login.
        assertEquals(2, TestGame.received(game.player, PacketWorldSettingsState.class).size());
        assertTrue(game.minecraft.gui.screen() instanceof BingoWorldSettingsScreen);
        // Opening the screen also writes the received state into the client's own settings store.
        assertEquals("777", ClientWorldSettingsStore.load().setSeedText());

        // At (100.5, 64, 100.5) the player is outside the box. The request gets no reply, so the
        // count of state packets stays at 2.
        game.player.setPos(100.5, 64, 100.5);
        NetworkHandler.sendToServer(new PacketRequestOpenWorldSettings());
        game.tick(2);
        assertEquals(2, TestGame.received(game.player, PacketWorldSettingsState.class).size());
    }

    @Test
    void worldSettingsClickedOnTheScreenReachTheServerAndAreRefusedDuringAGame() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        game.player.setPos(5.5, CORE.getY() + 2, 5.5);
        NetworkHandler.sendToServer(new PacketRequestOpenWorldSettings());
        game.tick(2);
        // Each click flips one setting on the server. Prelit portals goes from off to mode 1, and
        // the label is rebuilt from the server's reply.
        game.click("Prelit Portals: Off");
        game.click("Equalized RNG: Off");
        game.tick(2);
        assertEquals(1, data.prelitPortalsMode);
        assertEquals("Equalized RNG: On", game.label("Equalized RNG"));
        // A change from elsewhere (another player's screen, an import) shows on the open screen.
        data.adventureMode = true;
        // syncToAll pushes the server's settings to every client, so a screen that is already open
        // picks up the change.
        WorldSettingsItem.syncToAll(game.server);
        game.tick(2);
        assertEquals("Adventure Mode: On", game.label("Adventure Mode"));
        // Adventure mode is turned off again so the refused click later starts from "Off".
        data.adventureMode = false;
        WorldSettingsItem.syncToAll(game.server);
        game.tick(2);

        game.play();
        // The equalized RNG chosen in the lobby is in force once the game starts.
        assertTrue(CompetitiveRngManager.isEqualized(game.server));
        // During a game the click is refused with a chat message. The server's value stays false
        // and the label keeps showing it.
        game.click("Adventure Mode: Off");
        game.tick(2);
        assertFalse(data.adventureMode);
        assertTrue(TestGame.chat(game.player).contains("[Bingo] World settings can only be changed in the lobby before a game."));
        assertEquals("Adventure Mode: Off", game.label("Adventure Mode"), "the screen shows the settings in force");
    }

    @Test
    void theWorldWallStartsFromTheServersSettingsAndKeepsKeysTypedBeforeTheirEchoes() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        // The client's own settings (new seed each game on) are not the fresh world's.
        ClientWorldSettingsStore.save(ClientWorldSettingsStore.defaultSnapshot());
        game.tick(2);
        game.minecraft.setScreen(new LobbyWorldWallScreen());
        // A fresh server has new seed each game off, and the wall shows that.
        assertEquals("New Seed Each Game: Off", game.label("New Seed Each Game"));
        game.click("Prelit Portals: Off");
        game.tick(2);
        assertEquals(1, data.prelitPortalsMode);
        assertFalse(data.worldUseNewSeedEachGame);

        // Focuses the seed box so the keys typed next go into it.
        game.minecraft.click(game.editBox().getX() + 2, game.editBox().getY() + 2, 0);
        game.minecraft.type("12345");
        game.tick(2);
        // Each echo arrives a key late.
        for (String key : List.of("6", "7", "8")) {
            game.minecraft.type(key);
            game.minecraft.tick();
            game.server.tickServer();
        }
        game.tick(2);
        assertEquals("12345678", game.editBox().getValue());
        assertEquals("12345678", data.worldSetSeedText);

        // Refused edits are answered by the settings in force; a later change made elsewhere shows.
        data.pregameBoxActive = false;
        // With the box inactive, both clicks are refused, and each refusal is answered with the
        // settings in force.
        for (int i = 0; i < 2; i++) {
            game.click("Adventure Mode: Off");
            game.tick(2);
        }
        // The box is made active again before the server-side change, so that the change comes
        // from the server and not from a click.
        data.pregameBoxActive = true;
        data.adventureMode = true;
        WorldSettingsItem.syncToAll(game.server);
        game.tick(2);
        assertEquals("Adventure Mode: On", game.label("Adventure Mode"));
    }

    @Test
    void cardSwapWaitingRoomHoldsEveryPlayer() {
        TestGame game = new TestGame();
        var other = game.join("Other");
        // Before sendAll, neither player is in the waiting room.
        assertFalse(CardSwapWaitingRoomManager.containsAllPlayers(game.server));

        assertTrue(CardSwapWaitingRoomManager.sendAll(game.server));

        ServerLevel room = CardSwapWaitingRoomManager.getLevel(game.server);
        assertEquals(room, game.player.level());
        assertEquals(room, other.level());
        assertTrue(CardSwapWaitingRoomManager.containsAllPlayers(game.server));
        // The block under the room's spawn is either a sea lantern or smooth stone.
        assertTrue(room.getBlockState(CardSwapWaitingRoomManager.spawn().below()).is(Blocks.SEA_LANTERN)
                || room.getBlockState(CardSwapWaitingRoomManager.spawn().below()).is(Blocks.SMOOTH_STONE));
    }
}
