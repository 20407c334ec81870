/*
 * An empty client-bound signal that opens the quest maker screen. Encoding writes nothing and
 * decoding builds a fresh instance, so only the packet type is carried.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.client.ClientPacketHandlers;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketOpenQuestMaker {
    public static void encode(PacketOpenQuestMaker msg, FriendlyByteBuf buf) {
    }

    public static PacketOpenQuestMaker decode(FriendlyByteBuf buf) {
        return new PacketOpenQuestMaker();
    }

    public static void handle(PacketOpenQuestMaker msg, CustomPayloadEvent.Context ctx) {
        // enqueueWork runs the client handler on the main game thread instead of the network
        // thread.
        ctx.enqueueWork(ClientPacketHandlers::handleOpenQuestMaker);
        ctx.setPacketHandled(true);
    }
}
