/*
 * Syncs the ban wall's view state in both directions: search text, focus and status indexes,
 * rarity and category filters, page, and whether the rarity-changes view is shown. A packet from a
 * player is stored on the server through BanManagerNetworking and then broadcast. A packet with no
 * sender is handed to the client handler. The constructor replaces a null state with
 * WallViewState.DEFAULT and otherwise keeps state.sanitized(), so decoded values also pass through
 * sanitizing.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.ban.BanManagerNetworking;
import com.obrolio.jamiebingo.client.ClientPacketHandlers;
import com.obrolio.jamiebingo.util.DistExecutor;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketBanWallViewState {
    private final BanManagerNetworking.WallViewState state;

    public PacketBanWallViewState(BanManagerNetworking.WallViewState state) {
        this.state = state == null ? BanManagerNetworking.WallViewState.DEFAULT : state.sanitized();
    }

    public static void encode(PacketBanWallViewState msg, FriendlyByteBuf buf) {
        BanManagerNetworking.WallViewState state = msg.state;
        FriendlyByteBufUtil.writeString(buf, state.search());
        buf.writeInt(state.focusIndex());
        buf.writeInt(state.statusIndex());
        FriendlyByteBufUtil.writeString(buf, state.rarity());
        FriendlyByteBufUtil.writeString(buf, state.category());
        buf.writeInt(state.page());
        buf.writeBoolean(state.rarityChangesView());
    }

    /**
     * The fields are read in encode's order, and each of the three strings is capped at 256
     * characters. The constructor then sanitizes the decoded state before handle sees it.
     */
    public static PacketBanWallViewState decode(FriendlyByteBuf buf) {
        return new PacketBanWallViewState(new BanManagerNetworking.WallViewState(
                FriendlyByteBufUtil.readString(buf, 256),
                buf.readInt(),
                buf.readInt(),
                FriendlyByteBufUtil.readString(buf, 256),
                FriendlyByteBufUtil.readString(buf, 256),
                buf.readInt(),
                buf.readBoolean()));
    }

    public static void handle(PacketBanWallViewState msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer sender = ctx.getSender();
        // A non-null sender means a player sent this to the server. With no sender, the else
        // branch handles it as a packet reaching the client.
        if (sender != null) {
            ctx.enqueueWork(() -> {
                MinecraftServer server = EntityServerUtil.getServer(sender);
                if (server == null) {
                    return;
                }
                // The new state is stored first and the broadcast runs afterwards in the same
                // queued task, with the sending player passed to broadcastWallViewState.
                BanManagerNetworking.setWallViewState(server, msg.state);
                BanManagerNetworking.broadcastWallViewState(server, sender);
            });
        } else {
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.handleBanWallViewState(msg.state)));
        }
        ctx.setPacketHandled(true);
    }
}
