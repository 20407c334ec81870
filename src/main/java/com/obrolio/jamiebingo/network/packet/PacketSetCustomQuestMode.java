/*
 * Lets a client change the custom quest mode during the pregame phase. The value is clamped on
 * construction and again on the server, stored in BingoGameData, marked for saving, and then
 * broadcast to every online player as a PacketSyncCustomQuestMode.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketSetCustomQuestMode {
    private final int mode;

    public PacketSetCustomQuestMode(int mode) {
        // Clamping here means both locally built and decoded packets carry an in-range mode.
        this.mode = BingoGameData.clampCustomQuestMode(mode);
    }

    public static void encode(PacketSetCustomQuestMode msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.mode);
    }

    public static PacketSetCustomQuestMode decode(FriendlyByteBuf buf) {
        return new PacketSetCustomQuestMode(buf.readInt());
    }

    public static void handle(PacketSetCustomQuestMode msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }

            MinecraftServer server = EntityServerUtil.getServer(sender);
            if (server == null) {
                return;
            }

            BingoGameData data = BingoGameData.get(server);
            // The mode can only change while no game is active and the pregame box is up.
            if (data.isActive() || !data.pregameBoxActive) {
                return;
            }

            // The mode is clamped again before it is stored in the game data.
            data.customQuestMode = BingoGameData.clampCustomQuestMode(msg.mode);
            // Marking the data dirty is what lets the new mode be saved with the world.
            SavedDataUtil.markDirty(data);

            // Every player, the sender included, receives the stored value, so all clients show
            // the same mode.
            for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
                NetworkHandler.sendToPlayer(player, new PacketSyncCustomQuestMode(data.customQuestMode));
            }
        });
        ctx.setPacketHandled(true);
    }
}
