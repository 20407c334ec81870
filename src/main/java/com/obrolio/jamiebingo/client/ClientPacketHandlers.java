package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.client.screen.BingoWorldSettingsScreen;
import com.obrolio.jamiebingo.ban.BanManagerNetworking;
import com.obrolio.jamiebingo.ban.DefaultContentBanManager;
import com.obrolio.jamiebingo.client.screen.BanManagerScreen;
import com.obrolio.jamiebingo.client.screen.QuestMakerScreen;
import com.obrolio.jamiebingo.client.screen.SkillTreeActionScreen;
import com.obrolio.jamiebingo.client.screen.SkillTreeScreen;
import com.obrolio.jamiebingo.network.packet.PacketOpenSkillTreeAction;
import com.obrolio.jamiebingo.network.packet.PacketWorldSettingsState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client side of the server-to-client packets whose handle methods call in here: each method
 * runs on the client thread and hands the packet's content to the client state or screen it is for.
 */
public final class ClientPacketHandlers {
    private ClientPacketHandlers() {}

    // ---- Ban manager ----

    public static void handleBanManagerState(boolean openScreen, List<DefaultContentBanManager.BanInfo> entries,
                                             Set<String> unbannedIds, Set<String> playerBlacklistedIds,
                                             List<DefaultContentBanManager.RarityChangeInfo> rarityChanges,
                                             int playerCount, int teamCount, int smallestTeam) {
        BanManagerScreen.acceptState(openScreen, entries, unbannedIds, playerBlacklistedIds,
                rarityChanges, playerCount, teamCount, smallestTeam);
    }

    public static void handleBanWallViewState(BanManagerNetworking.WallViewState state) {
        BanManagerScreen.acceptSharedWallViewState(state);
    }

    // ---- Quest maker ----

    public static void handleOpenQuestMaker() {
        ClientMinecraftUtil.setScreen(new QuestMakerScreen());
    }

    // ---- Skill tree ----

    /** Stores the team's points and purchases; opens the tree, or refreshes it when it is open. */
    public static void handleOpenSkillTree(int availablePoints, int earnedOwnPoints, int earnedOpponentPoints,
                                           boolean hostileMobsEnabled, Map<String, Integer> purchasedNodeCounts,
                                           boolean openScreen) {
        ClientSkillTreeState.update(availablePoints, earnedOwnPoints, earnedOpponentPoints, purchasedNodeCounts);
        ClientGameState.hostileMobsEnabled = hostileMobsEnabled;
        if (openScreen) {
            ClientMinecraftUtil.setScreen(new SkillTreeScreen());
        } else if (ClientMinecraftUtil.getScreen(ClientMinecraftUtil.getMinecraft()) instanceof SkillTreeScreen screen) {
            screen.refreshFromState();
        }
    }

    public static void handleOpenSkillTreeAction(String nodeId, List<PacketOpenSkillTreeAction.Choice> choices) {
        ClientSkillTreeActionState.open(nodeId);
        ClientMinecraftUtil.setScreen(new SkillTreeActionScreen(nodeId, choices));
    }

    public static void handleCloseSkillTreeAction() {
        ClientSkillTreeActionState.clear();
        if (ClientMinecraftUtil.getScreen(ClientMinecraftUtil.getMinecraft()) instanceof SkillTreeActionScreen) {
            ClientMinecraftUtil.setScreen(null);
        }
    }

    // ---- World settings ----

    /**
     * The server's world settings become the client's world settings snapshot; the world settings
     * screen opens on them when msg.open() is set, and an open one shows them or keeps its newer edits.
     */
    public static void handleWorldSettingsState(PacketWorldSettingsState msg) {
        ClientWorldSettingsStore.save(new ClientWorldSettingsStore.WorldSettingsSnapshot(msg.newSeedEachGame(),
                msg.worldTypeMode(), msg.worldCustomBiomeSizeBlocks(), msg.worldTerrainHillinessPercent(),
                msg.worldStructureFrequencyPercent(), msg.singleBiomeId(), msg.surfaceCaveBiomes(), msg.setSeedText(),
                msg.adventureMode(), msg.prelitPortalsMode(), msg.separateDimensionsMode(),
                msg.separateDimensionsSameSeed(), msg.rngEnabled(), msg.importedWorld(), msg.importedWorldName()));
        if (msg.open()) ClientMinecraftUtil.setScreen(new BingoWorldSettingsScreen());
        else if (ClientMinecraftUtil.getScreen(ClientMinecraftUtil.getMinecraft()) instanceof BingoWorldSettingsScreen open) open.reloadEmbeddedState();
    }
}
