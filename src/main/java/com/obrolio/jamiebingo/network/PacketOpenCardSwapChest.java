/*
 * Empty client-to-server request that opens the card-swap chest menu for the sender, but only
 * while card-swap prep is active in the server's game data.
 */
package com.obrolio.jamiebingo.network;

import com.obrolio.jamiebingo.cardswap.CardSwapManager;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.menu.CardSwapChestMenuProvider;
import com.obrolio.jamiebingo.util.EntityServerUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class PacketOpenCardSwapChest {

    /**
     * There are no fields, so nothing is written and decode just builds a fresh instance.
     */
    public static void encode(PacketOpenCardSwapChest packet, FriendlyByteBuf buf) {
    }

    public static PacketOpenCardSwapChest decode(FriendlyByteBuf buf) {
        return new PacketOpenCardSwapChest();
    }

    public static void handle(PacketOpenCardSwapChest packet, CustomPayloadEvent.Context ctx) {
        // Runs as queued work. It returns silently when there is no sending player, no server, or
        // no active prep, so such requests change nothing.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            MinecraftServer server = EntityServerUtil.getServer(player);
            if (server == null) return;

            BingoGameData data = BingoGameData.get(server);
            if (!CardSwapManager.isPrepActive(data)) return;

            // A fresh menu provider is built for this player on each accepted request.
            player.openMenu(CardSwapChestMenuProvider.create(player));
        });
        ctx.setPacketHandled(true);
    }
}
