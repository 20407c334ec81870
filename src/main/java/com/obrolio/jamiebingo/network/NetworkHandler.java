/*
 * Builds a single SimpleChannel and registers every packet class on it in register, each with an
 * encoder, a decoder and a handler. toServer and toClient fix a message to one direction, and
 * bothWays leaves it open. All three hand the handler to consumerNetworkThread. Each message's id
 * follows its place in register, so both sides need the same list in the same order, registered
 * before anything is sent. send, sendToPlayer and sendToServer are the outgoing calls the rest of
 * the mod uses.
 */
package com.obrolio.jamiebingo.network;

import com.obrolio.jamiebingo.dropslots.PacketDropSlotsClaim;
import com.obrolio.jamiebingo.dropslots.PacketDropSlotsSettings;
import com.obrolio.jamiebingo.dropslots.PacketDropSlotsState;
import com.obrolio.jamiebingo.network.packet.PacketBanManagerState;
import com.obrolio.jamiebingo.network.packet.PacketBanWallViewState;
import com.obrolio.jamiebingo.network.packet.PacketCopyCustomSeed;
import com.obrolio.jamiebingo.network.packet.PacketRequestOpenBanManager;
import com.obrolio.jamiebingo.network.packet.PacketSetDefaultBanOverride;
import com.obrolio.jamiebingo.network.packet.PacketCloseSkillTreeAction;
import com.obrolio.jamiebingo.network.packet.PacketOpenSkillTree;
import com.obrolio.jamiebingo.network.packet.PacketOpenSkillTreeAction;
import com.obrolio.jamiebingo.network.packet.PacketPurchaseSkillTreeNode;
import com.obrolio.jamiebingo.network.packet.PacketRequestOpenSkillTree;
import com.obrolio.jamiebingo.network.packet.PacketUseSkillTreeAction;
import com.obrolio.jamiebingo.network.packet.PacketCreativeCompleteSlot;
import com.obrolio.jamiebingo.network.packet.PacketCustomQuestPacks;
import com.obrolio.jamiebingo.network.packet.PacketOpenQuestMaker;
import com.obrolio.jamiebingo.network.packet.PacketRequestUniqueHistory;
import com.obrolio.jamiebingo.network.packet.PacketUniqueHistory;
import com.obrolio.jamiebingo.network.packet.PacketSetCustomQuestMode;
import com.obrolio.jamiebingo.network.packet.PacketSyncCustomQuestMode;
import com.obrolio.jamiebingo.network.packet.PacketTestCustomQuests;
import com.obrolio.jamiebingo.network.packet.PacketImportCustomWorld;
import com.obrolio.jamiebingo.network.packet.PacketRequestOpenWorldSettings;
import com.obrolio.jamiebingo.network.packet.PacketSeparateWorldTime;
import com.obrolio.jamiebingo.network.packet.PacketSetWorldSettings;
import com.obrolio.jamiebingo.network.packet.PacketWorldSettingsState;
import com.obrolio.jamiebingo.network.packet.PacketStartOnlineMatch;
import com.obrolio.jamiebingo.network.packet.PacketStartPublishedOnlineMatch;
import com.obrolio.jamiebingo.network.packet.PacketSetRarityOverride;
import com.obrolio.jamiebingo.network.packet.PacketSetPlayerBlacklisted;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's one network channel. Every packet class has static encode, decode and handle methods;
 * handle queues its own work, so it is registered as the network-thread consumer.
 */
public final class NetworkHandler {
    /**
     * Exchanged when a connection is set up so both ends can tell whether their packet lists
     * match; raise it when a packet is added, removed, reordered or changes its layout.
     */
    private static final int PROTOCOL_VERSION = 1;

    /**
     * Built once when the class loads, under the id jamiebingo:main, and shared by every caller.
     */
    public static final SimpleChannel CHANNEL = ChannelBuilder
            .named(Identifier.fromNamespaceAndPath("jamiebingo", "main"))
            .networkProtocolVersion(PROTOCOL_VERSION)
            .simpleChannel();

    private NetworkHandler() {}

    /**
     * Must run once on each side before any send, because the order of the calls below sets each
     * message's id; inserting a line in the middle shifts the ids of every later packet.
     */
    public static void register() {
        // Game state sync.
        toClient(PacketSyncCard.class, PacketSyncCard::encode, PacketSyncCard::decode, PacketSyncCard::handle);
        // These sync packets flow server to client only, so a client cannot send them.
        toClient(PacketSyncGameTimer.class, PacketSyncGameTimer::encode, PacketSyncGameTimer::decode, PacketSyncGameTimer::handle);
        toClient(PacketSyncTeamScores.class, PacketSyncTeamScores::encode, PacketSyncTeamScores::decode, PacketSyncTeamScores::handle);
        toClient(PacketPlayTeamSound.class, PacketPlayTeamSound::encode, PacketPlayTeamSound::decode, PacketPlayTeamSound::handle);
        toClient(PacketSyncPreferredTeamColor.class, PacketSyncPreferredTeamColor::encode, PacketSyncPreferredTeamColor::decode, PacketSyncPreferredTeamColor::handle);
        // Accepted only when travelling from client to server.
        toServer(PacketCreativeCompleteSlot.class, PacketCreativeCompleteSlot::encode, PacketCreativeCompleteSlot::decode, PacketCreativeCompleteSlot::handle);
        // Registered without a direction, so the same class travels both ways and its handle is
        // reached on whichever side receives it.
        bothWays(PacketCustomQuestPacks.class, PacketCustomQuestPacks::encode, PacketCustomQuestPacks::decode, PacketCustomQuestPacks::handle);
        toServer(PacketTestCustomQuests.class, PacketTestCustomQuests::encode, PacketTestCustomQuests::decode, PacketTestCustomQuests::handle);
        toClient(PacketOpenQuestMaker.class, PacketOpenQuestMaker::encode, PacketOpenQuestMaker::decode, PacketOpenQuestMaker::handle);
        toServer(PacketSetCustomQuestMode.class, PacketSetCustomQuestMode::encode, PacketSetCustomQuestMode::decode, PacketSetCustomQuestMode::handle);
        // The server-bound setter above and this client-bound sync are separate classes, each
        // locked to its own direction.
        toClient(PacketSyncCustomQuestMode.class, PacketSyncCustomQuestMode::encode, PacketSyncCustomQuestMode::decode, PacketSyncCustomQuestMode::handle);
        toClient(PacketCopyCustomSeed.class, PacketCopyCustomSeed::encode, PacketCopyCustomSeed::decode, PacketCopyCustomSeed::handle);
        toServer(PacketRequestUniqueHistory.class, PacketRequestUniqueHistory::encode, PacketRequestUniqueHistory::decode, PacketRequestUniqueHistory::handle);
        toClient(PacketUniqueHistory.class, PacketUniqueHistory::encode, PacketUniqueHistory::decode, PacketUniqueHistory::handle);
        // Client-bound, like the other card and history updates in this group.
        toClient(PacketCardMoment.class, PacketCardMoment::encode, PacketCardMoment::decode, PacketCardMoment::handle);
        // World.
        toServer(PacketImportCustomWorld.class, PacketImportCustomWorld::encode, PacketImportCustomWorld::decode, PacketImportCustomWorld::handle);
        // A client-to-server request; PacketWorldSettingsState below is the client-bound state
        // that WorldSettingsItem sends.
        toServer(PacketRequestOpenWorldSettings.class, PacketRequestOpenWorldSettings::encode, PacketRequestOpenWorldSettings::decode, PacketRequestOpenWorldSettings::handle);
        toClient(PacketSeparateWorldTime.class, PacketSeparateWorldTime::encode, PacketSeparateWorldTime::decode, PacketSeparateWorldTime::handle);
        // WorldSettingsItem.openFor and syncToAll send this one, differing only in the flag passed
        // to PacketWorldSettingsState.of.
        toClient(PacketWorldSettingsState.class, PacketWorldSettingsState::encode, PacketWorldSettingsState::decode, PacketWorldSettingsState::handle);
        // Ban manager.
        toServer(PacketRequestOpenBanManager.class, PacketRequestOpenBanManager::encode, PacketRequestOpenBanManager::decode, PacketRequestOpenBanManager::handle);
        toClient(PacketBanManagerState.class, PacketBanManagerState::encode, PacketBanManagerState::decode, PacketBanManagerState::handle);
        // Open in both directions, unlike the rest of the ban manager packets.
        bothWays(PacketBanWallViewState.class, PacketBanWallViewState::encode, PacketBanWallViewState::decode, PacketBanWallViewState::handle);
        toServer(PacketSetDefaultBanOverride.class, PacketSetDefaultBanOverride::encode, PacketSetDefaultBanOverride::decode, PacketSetDefaultBanOverride::handle);
        // Skill tree.
        toClient(PacketOpenSkillTree.class, PacketOpenSkillTree::encode, PacketOpenSkillTree::decode, PacketOpenSkillTree::handle);
        // Requests and purchases go to the server; the open and close packets around them go to
        // the client.
        toServer(PacketRequestOpenSkillTree.class, PacketRequestOpenSkillTree::encode, PacketRequestOpenSkillTree::decode, PacketRequestOpenSkillTree::handle);
        toServer(PacketPurchaseSkillTreeNode.class, PacketPurchaseSkillTreeNode::encode, PacketPurchaseSkillTreeNode::decode, PacketPurchaseSkillTreeNode::handle);
        toClient(PacketOpenSkillTreeAction.class, PacketOpenSkillTreeAction::encode, PacketOpenSkillTreeAction::decode, PacketOpenSkillTreeAction::handle);
        toServer(PacketUseSkillTreeAction.class, PacketUseSkillTreeAction::encode, PacketUseSkillTreeAction::decode, PacketUseSkillTreeAction::handle);
        toClient(PacketCloseSkillTreeAction.class, PacketCloseSkillTreeAction::encode, PacketCloseSkillTreeAction::decode, PacketCloseSkillTreeAction::handle);
        // Drop slots.
        toServer(PacketDropSlotsSettings.class, PacketDropSlotsSettings::encode, PacketDropSlotsSettings::decode, PacketDropSlotsSettings::handle);
        // Server-to-client state and claim packets, paired with the client-sent settings packet
        // above.
        toClient(PacketDropSlotsState.class, PacketDropSlotsState::encode, PacketDropSlotsState::decode, PacketDropSlotsState::handle);
        toClient(PacketDropSlotsClaim.class, PacketDropSlotsClaim::encode, PacketDropSlotsClaim::decode, PacketDropSlotsClaim::handle);
        // Card swap.
        toServer(PacketOpenCardSwapChest.class, PacketOpenCardSwapChest::encode, PacketOpenCardSwapChest::decode, PacketOpenCardSwapChest::handle);
        // Online matches.
        toServer(PacketStartOnlineMatch.class, PacketStartOnlineMatch::encode, PacketStartOnlineMatch::decode, PacketStartOnlineMatch::handle);
        // Both online-match start packets are sent by the client only.
        toServer(PacketStartPublishedOnlineMatch.class, PacketStartPublishedOnlineMatch::encode, PacketStartPublishedOnlineMatch::decode, PacketStartPublishedOnlineMatch::handle);
        // Ban manager edits.
        toServer(PacketSetRarityOverride.class, PacketSetRarityOverride::encode, PacketSetRarityOverride::decode, PacketSetRarityOverride::handle);
        // Registered after the card swap and online groups, so its id is fixed by its place in
        // this list.
        toServer(PacketSetPlayerBlacklisted.class, PacketSetPlayerBlacklisted::encode, PacketSetPlayerBlacklisted::decode, PacketSetPlayerBlacklisted::handle);
        // World settings screen.
        toServer(PacketSetWorldSettings.class, PacketSetWorldSettings::encode, PacketSetWorldSettings::decode, PacketSetWorldSettings::handle);
    }

    /**
     * NetworkDirection.PLAY_TO_SERVER limits the message to client-to-server travel.
     */
    private static <M> void toServer(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, CustomPayloadEvent.Context> handler) {
        // consumerNetworkThread calls handle on the network thread as the packet arrives; any move
        // onto the game thread has to happen inside handle.
        CHANNEL.messageBuilder(type, NetworkDirection.PLAY_TO_SERVER).encoder(encoder).decoder(decoder).consumerNetworkThread(handler).add();
    }

    /**
     * NetworkDirection.PLAY_TO_CLIENT limits the message to server-to-client travel.
     */
    private static <M> void toClient(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, CustomPayloadEvent.Context> handler) {
        CHANNEL.messageBuilder(type, NetworkDirection.PLAY_TO_CLIENT).encoder(encoder).decoder(decoder).consumerNetworkThread(handler).add();
    }

    /**
     * With no direction passed to messageBuilder, the message is registered for both directions.
     */
    private static <M> void bothWays(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, CustomPayloadEvent.Context> handler) {
        CHANNEL.messageBuilder(type).encoder(encoder).decoder(decoder).consumerNetworkThread(handler).add();
    }

    /**
     * The message must be an instance of one of the classes registered in register, since the
     * channel encodes it with the encoder given there.
     */
    public static void send(Object message, PacketDistributor.PacketTarget target) {
        CHANNEL.send(message, target);
    }

    public static void sendToPlayer(ServerPlayer player, Object message) {
        // A null player is ignored instead of being passed to PacketDistributor.PLAYER.with.
        if (player != null) send(message, PacketDistributor.PLAYER.with(player));
    }

    /**
     * PacketDistributor.SERVER targets the connection to the server, so this is the call client
     * code uses.
     */
    public static void sendToServer(Object message) {
        send(message, PacketDistributor.SERVER.noArg());
    }
}
