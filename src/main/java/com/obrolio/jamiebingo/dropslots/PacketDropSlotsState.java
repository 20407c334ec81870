/*
 * Server-to-client packet for the Drop Slots flag and JSON. encode, decode and handle write, read
 * and pass on the flag and then the string, and ClientDropSlots.accept receives both on the
 * client's main thread.
 */
package com.obrolio.jamiebingo.dropslots;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Sends the Drop Slots active flag and its JSON state to a client.
 */
public record PacketDropSlotsState(boolean active, String json) {

    public static void encode(PacketDropSlotsState msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        // writeUtf rejects strings longer than this cap, and decode must use the same limit to
        // read them back.
        buf.writeUtf(msg.json, 262144);
    }

    public static PacketDropSlotsState decode(FriendlyByteBuf buf) {
        return new PacketDropSlotsState(buf.readBoolean(), buf.readUtf(262144));
    }

    public static void handle(PacketDropSlotsState msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> ClientDropSlots.accept(msg.active, msg.json));
        ctx.setPacketHandled(true);
    }
}
