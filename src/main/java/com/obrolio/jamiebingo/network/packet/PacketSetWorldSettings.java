/*
 * Carries the world settings edited on the client to the server and applies them to the game data.
 * encode and decode move thirteen fields in record order, with the biome id capped at 256 and the
 * seed text at 4096 characters. handle runs on the main thread and refuses the change outside the
 * pregame lobby, resyncing the sender. Otherwise it copies the fields into BingoGameData, clamping
 * the numeric ones that have clamp helpers, marks the data dirty and syncs the result out.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.item.WorldSettingsItem;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Client to server: the world settings as the world settings screen edited them. The server takes
 * them only while no game runs and the pregame box is active, then sends every player the result.
 */
public record PacketSetWorldSettings(boolean newSeedEachGame, int worldTypeMode, int worldCustomBiomeSizeBlocks,
        int worldTerrainHillinessPercent, int worldStructureFrequencyPercent, String singleBiomeId,
        boolean surfaceCaveBiomes, String setSeedText, boolean adventureMode, int prelitPortalsMode,
        int separateDimensionsMode, boolean separateDimensionsSameSeed, boolean rngEnabled) {

    /**
     * The write order must match the decode argument order exactly, and writeUtf rejects a string
     * longer than its limit, so neither string may be null or exceed its limit.
     */
    public static void encode(PacketSetWorldSettings msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.newSeedEachGame);
        buf.writeInt(msg.worldTypeMode);
        buf.writeInt(msg.worldCustomBiomeSizeBlocks);
        buf.writeInt(msg.worldTerrainHillinessPercent);
        buf.writeInt(msg.worldStructureFrequencyPercent);
        buf.writeUtf(msg.singleBiomeId, 256);
        buf.writeBoolean(msg.surfaceCaveBiomes);
        buf.writeUtf(msg.setSeedText, 4096);
        buf.writeBoolean(msg.adventureMode);
        buf.writeInt(msg.prelitPortalsMode);
        buf.writeInt(msg.separateDimensionsMode);
        buf.writeBoolean(msg.separateDimensionsSameSeed);
        buf.writeBoolean(msg.rngEnabled);
    }

    public static PacketSetWorldSettings decode(FriendlyByteBuf buf) {
        // Arguments evaluate left to right, so each read lines up with the matching write in
        // encode, and readUtf uses the same limits as the writes.
        return new PacketSetWorldSettings(buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readUtf(256), buf.readBoolean(), buf.readUtf(4096), buf.readBoolean(), buf.readInt(), buf.readInt(),
                buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(PacketSetWorldSettings msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Without a sender or server the packet is dropped with no reply.
            if (player == null) return;
            MinecraftServer server = EntityServerUtil.getServer(player);
            if (server == null) return;
            BingoGameData data = BingoGameData.get(server);
            if (data.isActive() || !data.pregameBoxActive) {
                player.sendSystemMessage(ComponentUtil.literal("[Bingo] World settings can only be changed in the lobby before a game."));
                // The sender's open screen shows the settings in force again.
                NetworkHandler.sendToPlayer(player, PacketWorldSettingsState.of(data, false));
                return;
            }
            // worldTypeMode, the biome id, the seed text and the boolean flags are stored as sent.
            // Only the biome size, hilliness, structure frequency, prelit portals mode and
            // separate dimensions mode go through BingoGameData clamp methods.
            data.worldUseNewSeedEachGame = msg.newSeedEachGame;
            data.worldTypeMode = msg.worldTypeMode;
            data.worldCustomBiomeSizeBlocks = BingoGameData.clampWorldBiomeSize(msg.worldCustomBiomeSizeBlocks);
            data.worldTerrainHillinessPercent = BingoGameData.clampWorldTerrainHilliness(msg.worldTerrainHillinessPercent);
            data.worldStructureFrequencyPercent = BingoGameData.clampWorldStructureFrequency(msg.worldStructureFrequencyPercent);
            data.worldSingleBiomeId = msg.singleBiomeId;
            data.worldSurfaceCaveBiomes = msg.surfaceCaveBiomes;
            data.worldSetSeedText = msg.setSeedText;
            data.adventureMode = msg.adventureMode;
            data.prelitPortalsMode = BingoGameData.clampPrelitPortalsMode(msg.prelitPortalsMode);
            data.worldSeparateDimensionsMode = BingoGameData.clampSeparateDimensionsMode(msg.separateDimensionsMode);
            data.worldSeparateDimensionsSameSeed = msg.separateDimensionsSameSeed;
            data.worldRngEnabled = msg.rngEnabled;
            // The data is marked dirty and synced only after every field is set, so one sync
            // covers the whole edit.
            SavedDataUtil.markDirty(data);
            WorldSettingsItem.syncToAll(server);
        });
        ctx.setPacketHandled(true);
    }
}
