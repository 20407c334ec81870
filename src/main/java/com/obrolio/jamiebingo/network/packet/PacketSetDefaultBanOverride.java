/*
 * Changes the default ban overrides from the client, either toggling one entry or clearing them
 * all. The id is sent with a length cap through FriendlyByteBufUtil, followed by the unbanned and
 * resetAll flags. On the server the change is refused during an active game; otherwise
 * BingoGameData is updated, marked dirty, and the new ban state is broadcast to all players
 * through BanManagerNetworking.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.ban.BanManagerNetworking;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketSetDefaultBanOverride {
    private final String id;
    private final boolean unbanned;
    private final boolean resetAll;

    public PacketSetDefaultBanOverride(String id, boolean unbanned, boolean resetAll) {
        // A null id becomes an empty string, so FriendlyByteBufUtil.writeString always gets a
        // value.
        this.id = id == null ? "" : id;
        this.unbanned = unbanned;
        this.resetAll = resetAll;
    }

    /**
     * A reset request needs no id; the empty id and false flag are ignored once resetAll is set.
     */
    public static PacketSetDefaultBanOverride resetAll() {
        return new PacketSetDefaultBanOverride("", false, true);
    }

    public static void encode(PacketSetDefaultBanOverride msg, FriendlyByteBuf buf) {
        FriendlyByteBufUtil.writeString(buf, msg.id);
        buf.writeBoolean(msg.unbanned);
        buf.writeBoolean(msg.resetAll);
    }

    public static PacketSetDefaultBanOverride decode(FriendlyByteBuf buf) {
        // Decode reads the fields in the same order encode wrote them, with the id capped at 32767
        // characters.
        return new PacketSetDefaultBanOverride(
                FriendlyByteBufUtil.readString(buf, 32767),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }

    public static void handle(PacketSetDefaultBanOverride msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            MinecraftServer server = EntityServerUtil.getServer(sender);
            if (sender == null || server == null) {
                return;
            }

            BingoGameData data = BingoGameData.get(server);
            // Overrides are locked while a game is running.
            if (data.isActive()) {
                return;
            }

            // resetAll takes priority, so a packet with both an id and resetAll clears everything
            // and ignores the id.
            if (msg.resetAll) {
                data.resetDefaultBanUnbans();
            } else {
                data.setDefaultBanUnbanned(msg.id, msg.unbanned);
            }
            // The data is marked dirty before the broadcast, so what clients receive matches what
            // will be saved.
            SavedDataUtil.markDirty(data);
            BanManagerNetworking.broadcastState(server);
        });
        ctx.setPacketHandled(true);
    }
}
