/*
 * An empty client request for the unique-win history; the server replies with a
 * PacketUniqueHistory built for that player, but only in an active game using the UNIQUE win
 * condition.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.util.EntityServerUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketRequestUniqueHistory {
    public static void encode(PacketRequestUniqueHistory message, FriendlyByteBuf buffer) {
    }

    public static PacketRequestUniqueHistory decode(FriendlyByteBuf buffer) {
        return new PacketRequestUniqueHistory();
    }

    public static void handle(PacketRequestUniqueHistory message, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            MinecraftServer server = EntityServerUtil.getServer(player);
            if (server == null) return;

            BingoGameData data = BingoGameData.get(server);
            if (data == null) return;
            if (!data.isActive()) return;
            // Under any other win condition the request is dropped with no reply.
            if (data.winCondition != WinCondition.UNIQUE) return;

            // The reply is built from the current game data and sent only to the requesting
            // player.
            NetworkHandler.sendToPlayer(player, PacketUniqueHistory.fromServer(server, player, data));
        });
        context.setPacketHandled(true);
    }
}
