/*
 * Tests for the generated play dimensions in their three layouts. worldSeparateDimensionsMode 0
 * gives one shared set, 1 gives one set per team, and 2 gives one set per player. regenerate
 * queues a regeneration, ticks until it is done and asserts that, and other test classes reuse it.
 * The tests look dimensions up by their jamiebingo keys and ask SeparateDimensionManager for each
 * player's overworld, the set of active owners, the kind of a dimension, portal targets, seeds and
 * clock offsets. The sleep test checks that a night's sleep in one owner's world moves only that
 * owner's clock and is sent to every client.
 */
package com.obrolio.jamiebingo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.network.packet.PacketSeparateWorldTime;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import org.junit.jupiter.api.Test;

class SeparateDimensionsTest {

    /**
     * Queues with reason "start_game" and ticks 12 times. Afterwards the regeneration must be
     * neither queued nor in progress.
     */
    static void regenerate(TestGame game) {
        WorldRegenerationManager.queueRegeneration(game.server, "start_game");
        game.tick(12);
        BingoGameData data = BingoGameData.get(game.server);
        assertFalse(data.worldRegenQueued || data.worldRegenInProgress);
    }

    private static ResourceKey<Level> key(String path) {
        // Builds a dimension key in the jamiebingo namespace from a path such as
        // "generated/current/shared/overworld".
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("jamiebingo", path));
    }

    private static String compact(UUID id) {
        // Drops the hyphens, leaving 32 hex digits, which is how owner ids appear in per-player
        // and per-team paths.
        return id.toString().replace("-", "");
    }

    @Test
    void regenerationGivesEachOwnerItsDimensionsInEveryMode() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = BingoGameData.get(game.server);

        // The default mode gives one shared overworld and nether, and both players map to the very
        // same level.
        regenerate(game);
        ServerLevel shared = game.server.getLevel(key("generated/current/shared/overworld"));
        assertNotNull(shared);
        assertNotNull(game.server.getLevel(key("generated/current/shared/the_nether")));
        assertSame(shared, SeparateDimensionManager.overworldFor(game.server, data, game.player));
        assertSame(shared, SeparateDimensionManager.overworldFor(game.server, data, bob));

        // Switching to mode 2 and regenerating unloads the shared overworld, so the server no
        // longer finds it.
        data.worldSeparateDimensionsMode = 2;
        regenerate(game);
        assertNull(game.server.getLevel(shared.dimension()));
        ServerLevel mine = game.server.getLevel(key("generated/current/player/" + compact(game.player.getUUID()) + "/overworld"));
        ServerLevel bobs = game.server.getLevel(key("generated/current/player/" + compact(bob.getUUID()) + "/overworld"));
        assertNotNull(mine);
        assertNotNull(bobs);
        // Each player's overworld is registered with its own seed.
        assertNotEquals(SeparateDimensionManager.registeredLevelSeed(mine.dimension()), SeparateDimensionManager.registeredLevelSeed(bobs.dimension()));
        // Per-player nethers keep the vanilla coordinate scale of 8.0.
        assertEquals(8.0, game.server.getLevel(key("generated/current/player/" + compact(game.player.getUUID()) + "/the_nether"))
                .dimensionType().coordinateScale());

        // In team mode Bob joins the tester's team, so the only active owner is that one team id.
        data.worldSeparateDimensionsMode = 1;
        TeamData teams = TeamData.get(game.server);
        UUID team = teams.ensureAssigned(game.player);
        teams.movePlayerToTeam(bob.getUUID(), team);
        regenerate(game);
        assertEquals(java.util.Set.of(team), SeparateDimensionManager.activeOwners(game.server, data));
        ServerLevel teamEnd = game.server.getLevel(key("generated/current/team/" + compact(team) + "/the_end"));
        assertNotNull(teamEnd);
        assertSame(SeparateDimensionManager.overworldFor(game.server, data, game.player), SeparateDimensionManager.overworldFor(game.server, data, bob));
        assertEquals(SeparateDimensionManager.Kind.END, SeparateDimensionManager.kindOf(teamEnd.dimension()));
        // An end portal in the team's end leads back to that team's overworld.
        assertEquals(key("generated/current/team/" + compact(team) + "/overworld"),
                SeparateDimensionManager.endPortalTarget(game.server, data, bob, teamEnd.dimension()));
    }

    @Test
    void sleepingMovesOnlyTheOwnersClockAndTellsTheClients() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = BingoGameData.get(game.server);
        data.worldSeparateDimensionsMode = 2;
        regenerate(game);
        ServerLevel mine = SeparateDimensionManager.overworldFor(game.server, data, game.player);
        ServerLevel bobs = SeparateDimensionManager.overworldFor(game.server, data, bob);
        // The nether paired with the tester's overworld, used to check that the two share a clock
        // offset.
        ResourceKey<Level> myNether = SeparateDimensionManager.pairedKey(mine.dimension(), SeparateDimensionManager.Kind.NETHER);
        // The packet counts are taken after 30 ticks, so only packets caused by the sleep are
        // counted.
        game.tick(30);
        int packetsBefore = TestGame.received(game.player, PacketSeparateWorldTime.class).size();
        int bobPacketsBefore = TestGame.received(bob, PacketSeparateWorldTime.class).size();

        long shared = mine.getDefaultClockTime();
        // The event asks to move the time from shared to shared+24000, a full day ahead.
        SleepFinishedTimeEvent event = new SleepFinishedTimeEvent(mine, shared + 24000, shared);
        SleepFinishedTimeEvent.BUS.post(event);

        // The handler puts the event's new time back to the current time, so the shared clock does
        // not move. The tester's local clock reads 24000 instead, stored as an offset of 24000 -
        // shared. For example, shared 1000 gives an offset of 23000.
        assertEquals(shared, event.getNewTime());
        assertEquals(24000L, SeparateDimensionManager.localClockTime(mine));
        assertEquals(24000L - shared, SeparateDimensionManager.registeredTimeOffset(mine.dimension()));
        // The tester's nether gets the same offset, and Bob's overworld keeps 0.
        assertEquals(24000L - shared, SeparateDimensionManager.registeredTimeOffset(myNether));
        assertEquals(0L, SeparateDimensionManager.registeredTimeOffset(bobs.dimension()));
        game.tick(1);
        // On the next tick each player, Bob included, gets three more time packets.
        assertEquals(packetsBefore + 3, TestGame.received(game.player, PacketSeparateWorldTime.class).size());
        assertEquals(bobPacketsBefore + 3, TestGame.received(bob, PacketSeparateWorldTime.class).size());
    }
}
