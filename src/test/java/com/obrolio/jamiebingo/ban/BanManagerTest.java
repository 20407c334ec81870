/*
 * Drives the ban manager, the rarity changer, the blacklist editor and the lobby ban wall the way
 * a player would, through clicks, typed keys and packets. Each test builds a fresh TestGame,
 * usually with Bob as a second player, and ticks after each action so the request and its reply
 * are handled. Results are checked in three places: the server's BingoGameData, the static latest*
 * values BanManagerScreen keeps from the last state it received, and the packets recorded for Bob.
 * The static preset field, the config files and the custom quest list are shared across tests, so
 * tests that change them restore them in finally blocks.
 */
package com.obrolio.jamiebingo.ban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import com.obrolio.jamiebingo.JamieBingo;
import com.obrolio.jamiebingo.TestGame;
import com.obrolio.jamiebingo.client.ClientRarityOverrideSettings;
import com.obrolio.jamiebingo.client.screen.BanManagerScreen;
import com.obrolio.jamiebingo.client.screen.BlacklistItemsQuestScreen;
import com.obrolio.jamiebingo.client.screen.LobbyBanWallScreen;
import com.obrolio.jamiebingo.client.screen.RarityChangerScreen;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketBanManagerState;
import com.obrolio.jamiebingo.network.packet.PacketBanWallViewState;
import com.obrolio.jamiebingo.network.packet.PacketRequestOpenBanManager;
import com.obrolio.jamiebingo.network.packet.PacketSetPlayerBlacklisted;
import com.obrolio.jamiebingo.network.packet.PacketSetRarityOverride;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.world.PregameSettingsWallManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class BanManagerTest {
    // The 854 x 480 GUI centres a 610 x 330 panel at (122, 75): the grid starts at (136, 153) with
    // a 35 px cell pitch, and the bottom row of buttons sits at y 380.
    private static final int GRID_X = 136, GRID_Y = 153, PITCH = 35, BOTTOM = 380;

    /**
     * Cells run ten to a row, so index 13 is column 3, row 1, and the click lands at (136 + 105 +
     * 16, 153 + 35 + 16) = (257, 204), 16 px into the cell. The two ticks let the click's request
     * and its reply be handled before the caller asserts.
     */
    private static void clickCell(TestGame game, int index) {
        game.minecraft.click(GRID_X + (index % 10) * PITCH + 16, GRID_Y + (index / 10) * PITCH + 16, 0);
        game.tick(2);
    }

    /**
     * Finds a goal's position in the entries the screen last received, so clicks follow the
     * server's order rather than a fixed index. An id that isn't listed fails the test.
     */
    private static int indexOf(String id) {
        List<DefaultContentBanManager.BanInfo> entries = BanManagerScreen.latestEntries();
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).id().equals(id)) return i;
        throw new AssertionError(id + " is not listed");
    }

    /** Hands the player's last ban state to this client, as that player's own client takes it. */
    private static void receiveAs(ServerPlayer player) {
        // Only the newest state sent to that player is applied. The context has no sender and runs
        // the work inline, so the static latest* values switch to that player's view at once, with
        // no tick.
        PacketBanManagerState.handle(TestGame.received(player, PacketBanManagerState.class).getLast(),
                new CustomPayloadEvent.Context(null, Runnable::run));
    }

    /**
     * Starter kit mode 1 and hunger off are set before the screen opens, so the stone axe and the
     * cake quest carry their reasons. Bob's join makes two players.
     */
    @Test
    void banManagerItemOpensTheComputedBansWithReasonsAndPopulation() throws Exception {
        TestGame game = new TestGame();
        game.join("Bob");
        BingoGameData data = BingoGameData.get(game.server);
        data.starterKitMode = 1;
        data.hungerEnabled = false;

        // Calls the item's use directly, as a right-click in the air would. The screen appears
        // only after the ticks.
        JamieBingo.BAN_MANAGER.get().use(game.player.level(), game.player, InteractionHand.MAIN_HAND);
        game.tick(2);

        assertInstanceOf(BanManagerScreen.class, game.minecraft.gui.screen());
        // List.copyOf keeps the map's iteration order, so this checks the screen's order as well
        // as its contents. The grid indexes depend on that order.
        assertEquals(List.copyOf(DefaultContentBanManager.compute(game.server, data).keySet()),
                BanManagerScreen.latestEntries().stream().map(DefaultContentBanManager.BanInfo::id).toList());
        DefaultContentBanManager.BanInfo axe = BanManagerScreen.latestEntries().get(indexOf("minecraft:stone_axe"));
        assertEquals(List.of("Already supplied by the selected starter kit."), axe.reasons());
        assertTrue(BanManagerScreen.latestEntries().get(indexOf("quest.eat_cake")).reasons()
                .contains("This quest needs hunger to be enabled."));
        // Two players without teams: two teams of one, so team quests are out and compete quests are not.
        assertTrue(BanManagerScreen.latestEntries().get(indexOf("quest.give_a_red_tulip_to_a_teamate")).reasons()
                .contains("Team quests need at least two online players on every active team."));
        assertFalse(BanManagerScreen.latestEntries().get(indexOf("quest.hit_an_opponent_with_a_snowball")).reasons()
                .contains("Competitive quests need at least two online players on different teams."));
        // Read as players, teams and smallest team size: 2, 2 and 1.
        assertEquals(List.of(2, 2, 1), List.of(BanManagerScreen.latestPlayerCount(), BanManagerScreen.latestTeamCount(),
                BanManagerScreen.latestSmallestTeamSize()));

        // Saves the current frame under target for viewing; nothing is asserted on it.
        game.minecraft.saveFrame(Path.of("target", "ban-manager.png"), 0, 0);
    }

    /**
     * Checks unbanning by cell click, the reset button, the broadcasts Bob receives, and that
     * changes are refused once a game runs.
     */
    @Test
    void gridClickUnbansForEveryoneResetRestoresAndAGameRefusesChanges() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = BingoGameData.get(game.server);
        // Opens the ban manager by packet instead of through the item.
        NetworkHandler.sendToServer(new PacketRequestOpenBanManager());
        game.tick(2);
        String first = BanManagerScreen.latestEntries().getFirst().id();

        // Cell 0 is the first listed id. Clicking it adds that id to the server's unbanned set,
        // and the screen's copy follows from the reply.
        clickCell(game, 0);
        assertEquals(Set.of(first), data.getDefaultBanUnbannedSlotIds());
        assertEquals(Set.of(first), BanManagerScreen.latestUnbannedIds());
        // Bob's count of state packets is the baseline: each later broadcast should add exactly
        // one.
        int bobStates = TestGame.received(bob, PacketBanManagerState.class).size();
        assertTrue(bobStates > 0);

        // x = 122 + 190 + 75 = 387 and y = BOTTOM + 9 = 389, inside the bottom row of buttons.
        game.minecraft.click(122 + 190 + 75, BOTTOM + 9, 0); // "Reset Default Bans"
        game.tick(2);
        assertEquals(Set.of(), data.getDefaultBanUnbannedSlotIds());
        assertEquals(Set.of(), BanManagerScreen.latestUnbannedIds());
        assertEquals(bobStates + 1, TestGame.received(bob, PacketBanManagerState.class).size());

        // Once a game runs, a click on cell 1 leaves the set empty and sends Bob nothing more.
        assertTrue(data.startGame(game.server));
        clickCell(game, 1);
        assertEquals(Set.of(), data.getDefaultBanUnbannedSlotIds());
        assertEquals(bobStates + 1, TestGame.received(bob, PacketBanManagerState.class).size());
    }

    @Test
    void rarityChangeOpensTheRarityChangerAndABlacklistedEntryOpensTheBlacklist() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = BingoGameData.get(game.server);
        // Seeds one server rarity override and one blacklist entry owned by Bob, not by the local
        // player.
        data.getRarityOverrides().put("minecraft:stone_shovel", "legendary");
        data.setPlayerBlacklist(bob.getUUID(), List.of("minecraft:stone_pickaxe"));
        NetworkHandler.sendToServer(new PacketRequestOpenBanManager());
        game.tick(2);

        // A cell whose id is on a player's blacklist opens the blacklist editor instead of
        // toggling an unban, so the unbanned set stays empty.
        clickCell(game, indexOf("minecraft:stone_pickaxe"));
        assertInstanceOf(BlacklistItemsQuestScreen.class, game.minecraft.gui.screen());
        assertTrue(data.getDefaultBanUnbannedSlotIds().isEmpty());

        // The ban manager is reopened because the blacklist editor replaced it.
        NetworkHandler.sendToServer(new PacketRequestOpenBanManager());
        game.tick(2);
        // x = 122 + 348 + 124 = 594. The label counts the single override seeded above.
        game.minecraft.click(122 + 348 + 124, BOTTOM + 9, 0); // "Rarity Changes (1)"
        // Cell 0 of the rarity changes view opens the rarity changer.
        clickCell(game, 0);
        assertInstanceOf(RarityChangerScreen.class, game.minecraft.gui.screen());
        // The first row steps Stone Shovel from legendary to mythic on the server, not in the player's own preset.
        game.minecraft.click(game.minecraft.guiWidth() / 2, 50, 0);
        game.tick(2);
        // The click stepped legendary to mythic.
        assertEquals("mythic", data.getRarityOverrides().get("minecraft:stone_shovel"));
        // The row shows the base rarity, common, and then the override.
        assertEquals("Stone Shovel: common -> mythic", game.label("Stone Shovel"));
        assertTrue(ClientRarityOverrideSettings.getPersistedActiveOverrides().isEmpty());

        // During a game the next step (to impossible) is refused, and the row says so.
        assertTrue(data.startGame(game.server));
        game.minecraft.click(game.minecraft.guiWidth() / 2, 50, 0);
        game.tick(2);
        assertEquals("mythic", data.getRarityOverrides().get("minecraft:stone_shovel"));
        assertEquals("Stone Shovel: common -> mythic", game.label("Stone Shovel"));

        // Bob's step to impossible shows here; the next two steps go back to the default and on to uncommon.
        data.stopGame();
        // Handling the packet with Bob as sender and the server's executor acts as if Bob's client
        // had sent it. The tick gives the queued work a chance to run.
        PacketSetRarityOverride.handle(new PacketSetRarityOverride("minecraft:stone_shovel", "impossible"),
                new CustomPayloadEvent.Context(bob, game.server::execute));
        game.tick(2);
        assertEquals("Stone Shovel: common -> impossible", game.label("Stone Shovel"));
        game.minecraft.click(game.minecraft.guiWidth() / 2, 50, 0);
        game.tick(2);
        // Stepping past impossible removes the override instead of storing common, so the key is
        // gone. The full order seen here is legendary, mythic, impossible, default, uncommon.
        assertFalse(data.getRarityOverrides().containsKey("minecraft:stone_shovel"));
        assertEquals("Stone Shovel: common -> common", game.label("Stone Shovel"));
        game.minecraft.click(game.minecraft.guiWidth() / 2, 50, 0);
        game.tick(2);
        assertEquals("uncommon", data.getRarityOverrides().get("minecraft:stone_shovel"));

        // Bob's client shows the change in its Rarity Changes view.
        receiveAs(bob);
        // After receiveAs, the static rarity change list is Bob's view and holds only the uncommon
        // entry.
        assertEquals(List.of("uncommon"), BanManagerScreen.latestRarityChanges().stream()
                .map(DefaultContentBanManager.RarityChangeInfo::changedRarity).toList());
        // Closing the rarity changer returns to the ban manager, not to an empty screen.
        game.click("Close");
        game.tick(2);
        assertInstanceOf(BanManagerScreen.class, game.minecraft.gui.screen());
    }

    /**
     * Checks that editor additions reach every player's view, that another player's entry can't be
     * removed, that the lists feed card generation, and that changes are refused during a game.
     */
    @Test
    void blacklistEditorAddsAndRemovesIdsForEveryPlayerAndCards() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        BingoGameData data = BingoGameData.get(game.server);
        data.difficulty = "custom:0,0,0,0,0,1"; // a 5x5 card of mythic goals holds 25 of the 26
        // Bob's editor put the pickaxe on his blacklist, so its cell opens the editor.
        PacketSetPlayerBlacklisted.handle(new PacketSetPlayerBlacklisted("minecraft:stone_pickaxe", true),
                new CustomPayloadEvent.Context(bob, game.server::execute));
        NetworkHandler.sendToServer(new PacketRequestOpenBanManager());
        game.tick(2);
        // The pickaxe is listed as blacklisted because of Bob's entry, so its cell opens the
        // editor.
        clickCell(game, indexOf("minecraft:stone_pickaxe"));

        // For each id, the editor's text box is clicked to take focus, the id is typed, and Add
        // sends it.
        for (String id : List.of("minecraft:elytra", "minecraft:beacon")) {
            game.minecraft.click(game.editBox().getX() + 2, game.editBox().getY() + 2, 0);
            game.minecraft.type(id);
            game.click("Add");
            game.tick(2);
        }
        String blacklisted = "Blacklisted by one or more players' active blacklist presets.";
        // The local player's own view already lists the beacon as blacklisted.
        assertTrue(BanManagerScreen.latestEntries().get(indexOf("minecraft:beacon")).reasons().contains(blacklisted));
        // Switching to Bob's latest state shows the local player's additions reached him too.
        receiveAs(bob);
        assertTrue(BanManagerScreen.latestEntries().get(indexOf("minecraft:elytra")).reasons().contains(blacklisted));
        assertTrue(BanManagerScreen.latestEntries().get(indexOf("minecraft:beacon")).reasons().contains(blacklisted));

        // The rows are Beacon, Elytra, Stone Pickaxe: the first Remove takes the beacon off.
        game.minecraft.extractFrame(0, 0);
        // The frame extracted just above lays out the rows, so the first Remove button belongs to
        // the beacon.
        game.click("Remove");
        game.tick(2);
        // Only the elytra is left on the local player's list; Bob's pickaxe is on his own list.
        assertEquals(Set.of("minecraft:elytra"), data.getPlayerBlacklist(game.player.getUUID()));
        // Bob's entry is his to remove: the server says so.
        NetworkHandler.sendToServer(new PacketSetPlayerBlacklisted("minecraft:stone_pickaxe", false));
        game.tick(2);
        // The removal was refused: Bob's list still holds the pickaxe, and the refusal comes back
        // as chat.
        assertEquals(Set.of("minecraft:stone_pickaxe"), data.getPlayerBlacklist(bob.getUUID()));
        assertTrue(game.chat().contains("[Bingo] minecraft:stone_pickaxe is on another player's blacklist."));
        game.click("Close");
        game.tick(2);
        assertInstanceOf(BanManagerScreen.class, game.minecraft.gui.screen());

        // With the difficulty set above, the card draws from the mythic goals left after
        // blacklisting. So the beacon, now off the list, is on the card, and the elytra is not.
        assertTrue(data.startGame(game.server));
        List<String> card = TestGame.ids(data.getCurrentCard());
        assertTrue(card.contains("minecraft:beacon"));
        assertFalse(card.contains("minecraft:elytra"));
        // A blacklist addition during a game is refused, so the conduit is not added.
        NetworkHandler.sendToServer(new PacketSetPlayerBlacklisted("minecraft:conduit", true));
        game.tick(2);
        assertEquals(Set.of("minecraft:elytra"), data.getPlayerBlacklist(game.player.getUUID()));
    }

    /**
     * Checks that a view Bob's wall publishes shows on this player's wall, and that this wall's
     * change is stored on the server and sent on to Bob.
     */
    @Test
    void lobbyBanWallSharesItsViewWithEveryPlayer() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        // The wall screen is opened directly; no item or packet opens it here.
        game.minecraft.setScreen(new LobbyBanWallScreen());
        game.tick(2);

        // Bob's wall publishes a view: it reaches this player's wall on its next frame.
        PacketBanWallViewState.handle(new PacketBanWallViewState(new BanManagerNetworking.WallViewState("axe", 2, 0, "all", "all", 0, false)),
                new CustomPayloadEvent.Context(bob, game.server::execute));
        game.tick(2);
        game.minecraft.extractFrame(0, 0);
        // Focus index 2 in Bob's view shows as the Items type.
        assertEquals("Type: Items", game.label("Type:"));
        assertEquals("axe", game.editBox().getValue());

        // This player's wall changes the type: the server keeps it and Bob's wall is told.
        int bobViews = TestGame.received(bob, PacketBanWallViewState.class).size();
        // Clicks the type button at x = 122 + 174 + 154 + 9 = 459 and y = 75 + 29 + 9 = 113.
        game.minecraft.click(122 + 174 + 154 + 9, 75 + 29 + 9, 0);
        game.tick(2);
        assertEquals("Type: All", game.label("Type:"));
        // Only the focus index changed, from 2 to 0, which the label shows as All. The search and
        // the other fields keep Bob's values.
        assertEquals(new BanManagerNetworking.WallViewState("axe", 0, 0, "all", "all", 0, false),
                BanManagerNetworking.wallViewState(game.server));
        // The change reached Bob as exactly one more view.
        assertEquals(bobViews + 1, TestGame.received(bob, PacketBanWallViewState.class).size());
    }

    /**
     * Checks that keys typed one per tick all survive the wall's own views coming back, and that
     * each key is sent on to Bob.
     */
    @Test
    void textTypedInTheWallSearchBoxReachesTheOtherPlayersWall() {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        game.minecraft.setScreen(new LobbyBanWallScreen());
        game.tick(2);
        game.minecraft.extractFrame(0, 0);
        int bobViews = TestGame.received(bob, PacketBanWallViewState.class).size();

        // Clicks 5 px inside the wall's search box, at (141, 109), so it takes the typed keys.
        game.minecraft.click(122 + 14 + 5, 75 + 29 + 5, 0);
        // One key a tick: the wall's own earlier views coming back take no typed character away.
        for (String key : List.of("a", "x", "e")) {
            game.minecraft.type(key);
            game.tick(1);
            game.minecraft.extractFrame(0, 0);
        }
        game.tick(2);
        game.minecraft.extractFrame(0, 0);
        assertEquals("axe", game.editBox().getValue());
        assertEquals("axe", BanManagerNetworking.wallViewState(game.server).search());
        // Each of the three keys sent Bob one view.
        assertEquals(bobViews + 3, TestGame.received(bob, PacketBanWallViewState.class).size());

        // A state refresh carrying back an older view of this wall's own takes nothing away either.
        BanManagerNetworking.WallViewState view = BanManagerNetworking.wallViewState(game.server);
        // Sends this player a view equal to the server's current one except that its search is the
        // older prefix ax, as a state refresh would.
        NetworkHandler.sendToPlayer(game.player, new PacketBanWallViewState(new BanManagerNetworking.WallViewState("ax",
                view.focusIndex(), view.statusIndex(), view.rarity(), view.category(), view.page(), view.rarityChangesView())));
        game.tick(2);
        game.minecraft.extractFrame(0, 0);
        // The box keeps axe rather than falling back to ax.
        assertEquals("axe", game.editBox().getValue());
    }

    @Test
    void theWallKeepsItsOwnSearchOnInitAndTheRarityChangerStepsTheServersRarity() throws Exception {
        TestGame game = new TestGame();
        ServerPlayer bob = game.join("Bob");
        // A reference to the wall is kept so its init can be called directly below.
        LobbyBanWallScreen wall = new LobbyBanWallScreen();
        game.minecraft.setScreen(wall);
        PacketBanWallViewState.handle(new PacketBanWallViewState(new BanManagerNetworking.WallViewState("stone", 0, 0, "all", "all", 0, false)),
                new CustomPayloadEvent.Context(bob, game.server::execute));
        game.tick(2);
        game.minecraft.extractFrame(0, 0);
        game.minecraft.click(122 + 14 + 5, 75 + 29 + 5, 0);
        game.minecraft.pressKey(268); // Home
        // With the cursor at the start, typing x turns stone into xstone.
        game.minecraft.type("x");
        game.tick(2);
        wall.init(game.minecraft, game.minecraft.guiWidth(), game.minecraft.guiHeight()); // a window resize
        game.tick(2);
        // After init the box still holds the typed text, and the server holds the same search.
        assertEquals("xstone", game.editBox().getValue());
        assertEquals("xstone", BanManagerNetworking.wallViewState(game.server).search());

        // The player's own rarity preset lays Sprint 1km over the server's entries.
        rarityPreset("quest.sprint_1km=epic");
        // The finally removes the preset so later tests read none.
        try {
            NetworkHandler.sendToServer(new PacketRequestOpenBanManager());
            game.tick(2);
            game.minecraft.setScreen(new RarityChangerScreen());
            // Two clicks step the server's value from common to uncommon to rare, so stepping
            // starts from the server's rarity and not from the preset's epic.
            for (int i = 0; i < 2; i++) {
                game.click(label -> label.startsWith("Sprint 1km"));
                game.tick(2);
            }
            assertEquals("rare", BingoGameData.get(game.server).getRarityOverrides().get("quest.sprint_1km"));
            assertEquals("Sprint 1km: common -> rare", game.label("Sprint 1km"));
        } finally {
            rarityPreset(null);
        }
    }

    /** Writes the player's rarity preset file (null removes it) and has it read afresh, as at a start. */
    private static void rarityPreset(String text) throws Exception {
        // The preset file sits in the config folder that TestGame sets up for the test run.
        Path file = FMLPaths.CONFIGDIR.get().resolve("jamiebingo_rarity_overrides_v1.txt");
        if (text == null) Files.deleteIfExists(file);
        else Files.writeString(file, text);
        // Setting the static overrides field to null drops the cached preset, so the next read
        // loads the file again.
        Field read = ClientRarityOverrideSettings.class.getDeclaredField("overrides");
        read.setAccessible(true);
        read.set(null, null);
    }

    /**
     * Checks that an unbanned id leaves the effective ban set and the card generation blacklist,
     * while other default bans stay.
     */
    @Test
    void effectiveDefaultBansLeaveOutUnbannedIdsAndFeedCardGeneration() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        // Starter kit mode 1 puts the stone axe among the default bans.
        data.starterKitMode = 1;
        assertTrue(DefaultContentBanManager.isEffectivelyDefaultBanned(game.server, data, "minecraft:stone_axe"));

        // Marking the axe unbanned takes it out of the effective set, while other kit tools such
        // as the stone pickaxe stay banned.
        data.setDefaultBanUnbanned("minecraft:stone_axe", true);
        Set<String> effective = DefaultContentBanManager.effectiveDefaultBanIds(game.server, data);
        assertFalse(effective.contains("minecraft:stone_axe"));
        assertTrue(effective.contains("minecraft:stone_pickaxe"));
        assertFalse(DefaultContentBanManager.isEffectivelyDefaultBanned(game.server, data, "minecraft:stone_axe"));
        // The blacklist used for card generation holds every effective ban but not the unbanned
        // axe.
        assertTrue(data.getGenerationBlacklistForPreview().containsAll(effective));
        assertFalse(data.getGenerationBlacklistForPreview().contains("minecraft:stone_axe"));
    }

    @Test
    void pregameSnapshotCountsRandomTogglesAsTheLeastBanningValue() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        // Hunger off and hardcore on would ban the cake and fall-death quests, but both toggles
        // are also marked random.
        data.hungerEnabled = false;
        data.randomHungerIntent = true;
        data.hardcoreEnabled = true;
        data.randomHardcoreIntent = true;

        // With the pregame wall snapshot, compute takes each random toggle at the value that bans
        // least, so neither quest is banned. Without the snapshot it uses the live values and bans
        // both.
        Set<String> pregame = DefaultContentBanManager.compute(game.server, data,
                PregameSettingsWallManager.refreshFromData(game.server)).keySet();
        Set<String> live = DefaultContentBanManager.compute(game.server, data).keySet();
        assertFalse(pregame.contains("quest.eat_cake"));
        assertFalse(pregame.contains("quest.die_by_falling"));
        assertTrue(live.contains("quest.eat_cake"));
        assertTrue(live.contains("quest.die_by_falling"));
    }

    @Test
    void aBannedQuestWithoutANameIsListedUnderItsId() {
        TestGame game = new TestGame();
        BingoGameData data = BingoGameData.get(game.server);
        data.hungerEnabled = false;
        // A custom quest with a null name. With hunger off it is among the bans and falls back to
        // its id as the name.
        QuestDatabase.replaceCustomQuests(List.of(new QuestDefinition("quest.eat_more", null, "", "common", "food", "", "", null)));
        try {
            assertEquals("quest.eat_more", DefaultContentBanManager.compute(game.server, data).get("quest.eat_more").name());
        } finally {
            // Clearing the custom quests in finally keeps the one added here out of other tests.
            QuestDatabase.replaceCustomQuests(List.of());
        }
    }
}
