/*
 * Carries a heading, detail text and color to the client, where they are queued for
 * CardPresentation.announce.
 */
package com.obrolio.jamiebingo.network;

import com.obrolio.jamiebingo.client.CardPresentation;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record PacketCardMoment(String heading, String detail, int color) {

    public static void encode(PacketCardMoment message, FriendlyByteBuf buf) {
        FriendlyByteBufUtil.writeString(buf, message.heading);
        FriendlyByteBufUtil.writeString(buf, message.detail);
        buf.writeInt(message.color);
    }

    public static PacketCardMoment decode(FriendlyByteBuf buf) {
        // The read order must match encode: heading, then detail, then the int color. The string
        // reads are capped at 256 and 1024.
        return new PacketCardMoment(
                FriendlyByteBufUtil.readString(buf, 256),
                FriendlyByteBufUtil.readString(buf, 1024),
                buf.readInt()
        );
    }

    public static void handle(PacketCardMoment message, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> CardPresentation.announce(
                message.heading,
                message.detail,
                message.color
        ));
        // Marked handled right away, while the announce runs later as queued work.
        ctx.setPacketHandled(true);
    }
}
