/*
 * Sends a custom quest mode number to the client, where BingoControllerScreen.syncCustomQuestMode
 * applies it on the client's main thread.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.client.screen.BingoControllerScreen;
import com.obrolio.jamiebingo.data.BingoGameData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketSyncCustomQuestMode {
    private final int mode;

    public PacketSyncCustomQuestMode(int mode) {
        // The value is clamped here, which covers both sending and decoding, so an out-of-range
        // int read off the wire is clamped before the screen sees it.
        this.mode = BingoGameData.clampCustomQuestMode(mode);
    }

    public static void encode(PacketSyncCustomQuestMode msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.mode);
    }

    public static PacketSyncCustomQuestMode decode(FriendlyByteBuf buf) {
        return new PacketSyncCustomQuestMode(buf.readInt());
    }

    public static void handle(PacketSyncCustomQuestMode msg, CustomPayloadEvent.Context ctx) {
        // The screen update is queued so that it runs on the main thread.
        ctx.enqueueWork(() -> BingoControllerScreen.syncCustomQuestMode(msg.mode));
        ctx.setPacketHandled(true);
    }
}
