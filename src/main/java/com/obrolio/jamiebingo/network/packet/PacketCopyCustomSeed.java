/*
 * Delivers a custom seed string to the client, where CustomSeedClipboard.receive gets it on the
 * main thread.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.client.CustomSeedClipboard;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record PacketCopyCustomSeed(String seed) {
    /**
     * encode and decode share this 1,048,576-character cap, so writeUtf rejects a longer seed
     * before anything is sent.
     */
    private static final int MAX_SEED_LENGTH = 1_048_576;

    public static void encode(PacketCopyCustomSeed msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.seed, MAX_SEED_LENGTH);
    }

    public static PacketCopyCustomSeed decode(FriendlyByteBuf buf) {
        return new PacketCopyCustomSeed(buf.readUtf(MAX_SEED_LENGTH));
    }

    public static void handle(PacketCopyCustomSeed msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> CustomSeedClipboard.receive(msg.seed));
        ctx.setPacketHandled(true);
    }
}
