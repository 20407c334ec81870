/*
 * Handles a client request to add or remove one id on the sender's own blacklist. handle runs on
 * the main thread. It ignores the request when there is no sender, server or id, or while a game
 * is active. Otherwise it saves the changed set and rebroadcasts the ban state.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.ban.BanManagerNetworking;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

/** An edit from the blacklist screen: puts one item or quest id on the sender's blacklist, or takes it off. */
public final class PacketSetPlayerBlacklisted {
    private final String id;
    private final boolean blacklisted;

    public PacketSetPlayerBlacklisted(String id, boolean blacklisted) {
        // Null becomes empty and the id is trimmed, so " a " and "a" match. decode goes through
        // this constructor too, and an all-space id ends up blank and is dropped by handle.
        this.id = id == null ? "" : id.trim();
        this.blacklisted = blacklisted;
    }

    public static void encode(PacketSetPlayerBlacklisted msg, FriendlyByteBuf buf) {
        FriendlyByteBufUtil.writeString(buf, msg.id);
        buf.writeBoolean(msg.blacklisted);
    }

    public static PacketSetPlayerBlacklisted decode(FriendlyByteBuf buf) {
        return new PacketSetPlayerBlacklisted(FriendlyByteBufUtil.readString(buf, 32767), buf.readBoolean());
    }

    public static void handle(PacketSetPlayerBlacklisted msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            MinecraftServer server = EntityServerUtil.getServer(sender);
            if (sender == null || server == null || msg.id.isBlank()) {
                return;
            }

            BingoGameData data = BingoGameData.get(server);
            // Edits are refused silently while a game is active.
            if (data.isActive()) {
                return;
            }

            UUID playerId = EntityUtil.getUUID(sender);
            Set<String> ids = data.getPlayerBlacklist(playerId);
            if (msg.blacklisted) {
                ids.add(msg.id);
            } else if (!ids.remove(msg.id)) {
                // The editor lists every player's entries; only the sender's own can be removed.
                sender.sendSystemMessage(ComponentUtil.literal("[Bingo] " + msg.id + " is on another player's blacklist."));
                return;
            }
            // Reached only after a successful add or remove: the set is stored back, then
            // broadcastState sends the new state out.
            data.setPlayerBlacklist(playerId, ids);
            BanManagerNetworking.broadcastState(server);
        });
        ctx.setPacketHandled(true);
    }
}
