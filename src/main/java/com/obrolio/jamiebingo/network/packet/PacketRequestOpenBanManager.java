/*
 * A client request for the ban manager state; the server answers through
 * BanManagerNetworking.sendState with the sender and the openScreen flag.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.ban.BanManagerNetworking;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketRequestOpenBanManager {
    private final boolean openScreen;

    public PacketRequestOpenBanManager() {
        // The no-argument form asks for the screen to be opened.
        this(true);
    }

    public PacketRequestOpenBanManager(boolean openScreen) {
        this.openScreen = openScreen;
    }

    public static void encode(PacketRequestOpenBanManager msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.openScreen);
    }

    public static PacketRequestOpenBanManager decode(FriendlyByteBuf buf) {
        return new PacketRequestOpenBanManager(buf.readBoolean());
    }

    public static void handle(PacketRequestOpenBanManager msg, CustomPayloadEvent.Context ctx) {
        // The reply is built on the main server thread from the sending player and the requested
        // flag.
        ctx.enqueueWork(() -> BanManagerNetworking.sendState(ctx.getSender(), msg.openScreen));
        ctx.setPacketHandled(true);
    }
}
