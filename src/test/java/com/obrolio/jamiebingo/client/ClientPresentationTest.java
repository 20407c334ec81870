/*
 * Checks client-side presentation by rendering frames and sampling pixels at known GUI positions:
 * the HUD card's completed-line tracing and card moment, the standings order after score syncs,
 * the world-transfer overlay, the seed clipboard window, the rarity catalogue filter, the
 * world-settings wall and the camp map label. Frames are saved as PNGs under target/frames and
 * rendered once more for sampling; pixel() halves the resolution back to GUI pixels. The positions
 * used assume an 854 by 480 GUI, whose middle is (427, 240). Static client state that a test
 * changes, such as the scoreboard clock, is put back at the end of that test.
 */
package com.obrolio.jamiebingo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.render.CampMapLabelRenderer;
import com.obrolio.jamiebingo.client.screen.LobbyWorldWallScreen;
import com.obrolio.jamiebingo.client.screen.RarityCatalogueScreen;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.PacketSyncTeamScores;
import com.obrolio.jamiebingo.network.packet.PacketCopyCustomSeed;
import com.obrolio.jamiebingo.network.packet.PacketCreativeCompleteSlot;
import com.obrolio.jamiebingo.util.CampMapVariants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class ClientPresentationTest {
    private static final Path FRAMES = Path.of("target", "frames");

    /** The frame pixel at a GUI point (frames are drawn at two image pixels per GUI pixel). */
    private static int pixel(BufferedImage frame, int x, int y) {
        // The mask drops the alpha byte, so values compare as plain RGB.
        return frame.getRGB(x * 2, y * 2) & 0xFFFFFF;
    }

    private static BufferedImage frame(TestGame game, String name) throws Exception {
        // The saved PNG and the returned image come from two separate renders at the same
        // position.
        game.minecraft.saveFrame(FRAMES.resolve(name + ".png"), 0, 0);
        return game.minecraft.renderFrame(0, 0);
    }

    @Test
    void aCompletedLineAndACardMomentShowOnTheHudCard() throws Exception {
        TestGame game = new TestGame();
        // Four items under the FULL win condition make a 2x2 card.
        BingoGameData data = game.startGame(WinCondition.FULL, "minecraft:dirt", "minecraft:stone", "minecraft:bread", "minecraft:apple");
        game.tick(2);
        // The 2x2 card has 20 px cells 21 px apart from (4, 4): (24, 14) is the gap between the
        // two top cells, which the line across the top row crosses.
        int gapBefore = pixel(frame(game, "hud-card"), 24, 14);

        game.player.setGameMode(GameType.CREATIVE);
        // Completing dirt and stone finishes the top row, which draws the line across the gap.
        NetworkHandler.sendToServer(new PacketCreativeCompleteSlot("minecraft:dirt"));
        NetworkHandler.sendToServer(new PacketCreativeCompleteSlot("minecraft:stone"));
        game.tick(2);
        assertNotEquals(gapBefore, pixel(frame(game, "hud-card-line"), 24, 14), "the completed top row is traced");

        // The line's card moment shows, in the team's colour.
        int noticeTop = 480 / 8;
        Thread.sleep(400); // past the 0.25 s fade-in
        TeamData teams = TeamData.get(game.server);
        assertEquals(teams.getColorForTeam(teams.getTeamForPlayer(game.player.getUUID())).getTextColor() & 0xFFFFFF,
                pixel(frame(game, "hud-card-moment"), 427, noticeTop));
    }

    @Test
    void theStandingsOrderFollowsTheSyncedScores() throws Exception {
        TestGame game = new TestGame();
        // The clock reads from a one-element array so the loop below can advance time from inside
        // the lambda.
        double[] now = {1000.0};
        ScoreboardPresentation.clock = () -> now[0];
        UUID red = new UUID(7, 1), blue = new UUID(7, 2);
        UUID me = game.player.getUUID(), other = new UUID(8, 1);
        // Red has 5 and blue has 3, so red should be the first row.
        sendScores(game, red, 5, me, blue, 3, other);
        int boxWidth = ScoreboardPresentation.contentWidth(game.minecraft.font, ClientTeamScoreData.getTeamsSorted());
        // Each row's accent bar is 2 px at the panel's left + 2; rows are 38 px (28 + one member).
        int barX = 854 - boxWidth - 4 + 2;
        Leads leads = Leads.of(frame(game, "standings"), barX);
        assertTrue(leads.firstIsRed && !leads.secondIsRed, "red leads with 5");

        sendScores(game, red, 5, me, blue, 9, other);
        // Twenty frames 0.1 s apart advance the clock by 2 s, letting the reorder animation settle
        // before sampling.
        for (int i = 0; i < 20; i++) {
            now[0] += 0.1;
            game.minecraft.renderFrame(0, 0);
        }
        leads = Leads.of(frame(game, "standings-overtaken"), barX);
        assertTrue(!leads.firstIsRed && leads.secondIsRed, "blue overtakes with 9");
        // The clock is static, so it is restored to real time; otherwise later tests would see a
        // frozen clock.
        ScoreboardPresentation.clock = () -> System.nanoTime() / 1_000_000_000.0;
    }

    private record Leads(boolean firstIsRed, boolean secondIsRed) {
        static Leads of(BufferedImage frame, int barX) {
            // Rows start 4 + 16 px down and are 38 px tall; sampling 5 px into each row hits its
            // accent bar.
            int first = pixel(frame, barX, 4 + 16 + 5), second = pixel(frame, barX, 4 + 16 + 38 + 5);
            // A bar counts as red when its red channel exceeds its blue channel, which tells the
            // red accent from the blue one.
            return new Leads((first >> 16 & 255) > (first & 255), (second >> 16 & 255) > (second & 255));
        }
    }

    private static void sendScores(TestGame game, UUID red, int redScore, UUID redMember, UUID blue, int blueScore, UUID blueMember) {
        NetworkHandler.sendToPlayer(game.player, new PacketSyncTeamScores(List.of(
                new PacketSyncTeamScores.TeamPayload(red, DyeColor.RED, redScore, 0, -1, Map.of(redMember, redScore), Map.of(redMember, "Tester")),
                new PacketSyncTeamScores.TeamPayload(blue, DyeColor.BLUE, blueScore, 0, -1, Map.of(blueMember, blueScore), Map.of(blueMember, "Other")))));
        // The tick delivers the score packet to the client.
        game.tick(1);
    }

    @Test
    void theWorldTransferOverlayDrawsOnlyWhileATransferIsPending() throws Exception {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        game.minecraft.gui.setScreen(new LevelLoadingScreen());
        // The panel's accent edge runs along its top, centred, 20 px above the middle.
        int edgeY = 480 / 2 - 36 - 20;
        int plain = pixel(frame(game, "loading"), 427, edgeY);

        data.worldRegenInProgress = true;
        data.worldRegenStage = "Generating terrain";
        assertNotEquals(plain, pixel(frame(game, "loading-transfer"), 427, edgeY));

        data.worldRegenInProgress = false;
        // Once the flag is cleared, the edge pixel returns to its plain colour.
        assertEquals(plain, pixel(game.minecraft.renderFrame(0, 0), 427, edgeY));
    }

    @Test
    void aSeedReachesTheClipboardOnlyWithin60SecondsOfARequest() throws Exception {
        TestGame game = new TestGame();
        game.minecraft.keyboardHandler.setClipboard("");
        // No request came first, so the seed is ignored and the clipboard stays empty.
        NetworkHandler.sendToPlayer(game.player, new PacketCopyCustomSeed("111"));
        game.tick(1);
        assertEquals("", game.minecraft.keyboardHandler.getClipboard(), "no request, no copy");

        // A request opens a 60 s window in which the next seed packet is copied.
        CustomSeedClipboard.requested();
        NetworkHandler.sendToPlayer(game.player, new PacketCopyCustomSeed("222"));
        game.tick(1);
        assertEquals("222", game.minecraft.keyboardHandler.getClipboard());
        assertEquals("Custom card seed copied to clipboard.", game.minecraft.gui.overlayMessage().getString());

        CustomSeedClipboard.requested();
        var requestedAt = CustomSeedClipboard.class.getDeclaredField("requestedAt");
        requestedAt.setAccessible(true);
        // The static request time is moved back 61 s through reflection, putting the window just
        // past its limit.
        requestedAt.setLong(null, System.nanoTime() - 61_000_000_000L);
        NetworkHandler.sendToPlayer(game.player, new PacketCopyCustomSeed("333"));
        game.tick(1);
        assertEquals("222", game.minecraft.keyboardHandler.getClipboard(), "a seed 61 s late is dropped");
    }

    @Test
    void theRarityCatalogueFiltersByRarity() throws Exception {
        TestGame game = new TestGame();
        game.minecraft.gui.setScreen(new RarityCatalogueScreen(null));
        Set<Integer> before = cellBorders(frame(game, "rarity-catalogue"));
        assertTrue(before.size() > 1, "all rarities are shown at first");

        // The rarity cycle's ">" button: panel (147, 94) + (478, 28).
        game.minecraft.click(634, 130, 0);
        Set<Integer> after = cellBorders(frame(game, "rarity-catalogue-filtered"));
        assertEquals(1, after.size(), "one rarity, one border colour: " + after);
    }

    /** The border colour of every filled cell of the catalogue's 10x6 grid at (159, 170). */
    private static Set<Integer> cellBorders(BufferedImage frame) {
        Set<Integer> borders = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            // The grid starts at (159, 170) with cells 31 px apart, 10 per row.
            int x = 159 + (i % 10) * 31, y = 170 + (i / 10) * 31;
            // A cell counts as filled when its centre differs from the pixel just outside its
            // top-left corner; its border colour is then read from its left edge at mid-height.
            if (pixel(frame, x + 14, y + 14) != pixel(frame, x - 1, y - 1)) borders.add(pixel(frame, x, y + 14));
        }
        return borders;
    }

    @Test
    void theWorldSettingsWallSavesAndReloadsItsSnapshot() throws Exception {
        TestGame game = new TestGame();
        // Saving the default snapshot first makes the wall start from known settings.
        ClientWorldSettingsStore.save(ClientWorldSettingsStore.defaultSnapshot());
        LobbyWorldWallScreen wall = new LobbyWorldWallScreen();
        game.minecraft.gui.setScreen(wall);
        frame(game, "world-wall");

        // "New Seed Each Game" (on by default) is the first button, at (width/2 - 205, 44).
        game.minecraft.click(240, 54, 0);
        // The click both toggles the setting and writes it to the store.
        assertFalse(ClientWorldSettingsStore.load().newSeedEachGame());

        ClientWorldSettingsStore.WorldSettingsSnapshot other = new ClientWorldSettingsStore.WorldSettingsSnapshot(
                true, 1, 200, 70, 150, "minecraft:desert", true, "seed one", true, 3, 2, false, false);
        ClientWorldSettingsStore.save(other);
        // Reloading refreshes the button labels from the newly saved snapshot.
        wall.reloadFromStore();
        assertTrue(wall.children().stream().filter(Button.class::isInstance).map(b -> ((Button) b).getMessage().getString())
                .toList().containsAll(List.of("World Type: Amplified", "Single Biome: minecraft:desert", "Prelit Portals: Both")));
        frame(game, "world-wall-reloaded");

        game.minecraft.pressKey(256);
        assertSame(wall, game.minecraft.gui.screen(), "an embedded wall never closes itself");
    }

    @Test
    void aCampMapShowsItsBiomeLabelAndOtherItemsNone() {
        // Creating the TestGame prepares the game so that items and rendering can be used.
        new TestGame();
        ItemStack swamp = new ItemStack(Items.ABANDONED_CAMP_MAP);
        CampMapVariants.decorate(swamp, "minecraft:abandoned_camp_map/swamp");
        GuiGraphicsExtractor labelled = new GuiGraphicsExtractor(32, 32);
        CampMapLabelRenderer.render(labelled, swamp, 0, 0);
        GuiGraphicsExtractor plain = new GuiGraphicsExtractor(32, 32);
        CampMapLabelRenderer.render(plain, new ItemStack(Items.MAP), 0, 0);

        // The label box sits at the top right of the 16 px icon; a plain map gets none.
        int background = plain.image(1).getRGB(0, 0);
        // The top-right area, where the label box sits, changes only for the decorated map.
        assertNotEquals(background, labelled.image(1).getRGB(14, 1));
        // The lower-left area stays background, so the label does not cover the whole icon.
        assertEquals(background, labelled.image(1).getRGB(2, 12));
        assertEquals(background, plain.image(1).getRGB(14, 1));
    }
}
