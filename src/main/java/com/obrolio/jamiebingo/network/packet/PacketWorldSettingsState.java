/*
 * Carries the server's world settings to a client as one packet, with a flag telling the client
 * whether to open the settings screen or only refresh it. of copies the fields out of
 * BingoGameData, encode writes them in declaration order, decode reads them back in that same
 * order, and handle queues the client update. encode and decode must stay in step: adding,
 * removing or reordering a field in one but not the other shifts every later read.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.client.ClientPacketHandlers;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.DistExecutor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Server to client: the server's world settings, with open set when the world settings screen
 * should open (WorldSettingsItem.openFor) rather than only refresh (syncToAll).
 */
public record PacketWorldSettingsState(boolean newSeedEachGame, int worldTypeMode, int worldCustomBiomeSizeBlocks,
        int worldTerrainHillinessPercent, int worldStructureFrequencyPercent, String singleBiomeId,
        boolean surfaceCaveBiomes, String setSeedText, boolean adventureMode, int prelitPortalsMode,
        int separateDimensionsMode, boolean separateDimensionsSameSeed, boolean rngEnabled,
        boolean importedWorld, String importedWorldName, boolean open) {

    /**
     * Some fields map under other names: importedWorld comes from worldUseImportedTemplate and
     * importedWorldName from worldImportedTemplateName.
     */
    public static PacketWorldSettingsState of(BingoGameData data, boolean open) {
        return new PacketWorldSettingsState(data.worldUseNewSeedEachGame, data.worldTypeMode,
                data.worldCustomBiomeSizeBlocks, data.worldTerrainHillinessPercent, data.worldStructureFrequencyPercent,
                data.worldSingleBiomeId, data.worldSurfaceCaveBiomes, data.worldSetSeedText, data.adventureMode,
                data.prelitPortalsMode, data.worldSeparateDimensionsMode, data.worldSeparateDimensionsSameSeed,
                data.worldRngEnabled, data.worldUseImportedTemplate, data.worldImportedTemplateName, open);
    }

    public static void encode(PacketWorldSettingsState msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.newSeedEachGame);
        buf.writeInt(msg.worldTypeMode);
        buf.writeInt(msg.worldCustomBiomeSizeBlocks);
        buf.writeInt(msg.worldTerrainHillinessPercent);
        buf.writeInt(msg.worldStructureFrequencyPercent);
        // A null id is sent as an empty string, so the client receives empty text, never null.
        // Text longer than 256 characters makes the write throw.
        buf.writeUtf(msg.singleBiomeId == null ? "" : msg.singleBiomeId, 256);
        buf.writeBoolean(msg.surfaceCaveBiomes);
        // Seed text may be much longer than the ids, so it gets a limit of 4096 characters.
        buf.writeUtf(msg.setSeedText == null ? "" : msg.setSeedText, 4096);
        buf.writeBoolean(msg.adventureMode);
        buf.writeInt(msg.prelitPortalsMode);
        buf.writeInt(msg.separateDimensionsMode);
        buf.writeBoolean(msg.separateDimensionsSameSeed);
        buf.writeBoolean(msg.rngEnabled);
        buf.writeBoolean(msg.importedWorld);
        buf.writeUtf(msg.importedWorldName == null ? "" : msg.importedWorldName, 256);
        buf.writeBoolean(msg.open);
    }

    public static PacketWorldSettingsState decode(FriendlyByteBuf buf) {
        // The reads follow encode's order, and each readUtf limit (256, 4096, 256) matches the
        // limit used when writing.
        return new PacketWorldSettingsState(buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readUtf(256), buf.readBoolean(), buf.readUtf(4096), buf.readBoolean(), buf.readInt(), buf.readInt(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readUtf(256), buf.readBoolean());
    }

    public static void handle(PacketWorldSettingsState msg, CustomPayloadEvent.Context ctx) {
        // enqueueWork runs the update on the main thread rather than the network thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleWorldSettingsState(msg)));
        // The packet is marked handled at once, even though the queued work runs later.
        ctx.setPacketHandled(true);
    }
}
