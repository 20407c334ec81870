/*
 * Carries a match id and a JSON match definition from a client to the server, where an online
 * match is started from them. encode writes the two strings in a fixed order, and decode reads
 * them back in that same order. On the server, handle runs on the main thread. It checks that
 * there is a sender, that a server can be found and that the sender is the host or an operator,
 * and only then passes both strings to OnlineMatchStartManager.startResolvedMatch.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.bingo.OnlineMatchStartManager;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class PacketStartOnlineMatch {
    private final String matchId;
    private final String definitionJson;

    public PacketStartOnlineMatch(String matchId, String definitionJson) {
        // Null becomes the empty string, so encode never has to write a null and the handler
        // always gets non-null strings.
        this.matchId = matchId == null ? "" : matchId;
        this.definitionJson = definitionJson == null ? "" : definitionJson;
    }

    public static void encode(PacketStartOnlineMatch msg, FriendlyByteBuf buf) {
        FriendlyByteBufUtil.writeString(buf, msg.matchId);
        FriendlyByteBufUtil.writeString(buf, msg.definitionJson);
    }

    /**
     * Reads in the same order encode writes. The definition gets a much larger limit argument
     * (100,000) than the id (32767).
     */
    public static PacketStartOnlineMatch decode(FriendlyByteBuf buf) {
        return new PacketStartOnlineMatch(
                FriendlyByteBufUtil.readString(buf, 32767),
                FriendlyByteBufUtil.readString(buf, 100_000)
        );
    }

    public static void handle(PacketStartOnlineMatch msg, CustomPayloadEvent.Context ctx) {
        // The work is queued rather than run inline, so it runs on the server's main thread and
        // can read game state safely.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A null sender means no player sent this packet, so it is ignored without replying.
            if (player == null) {
                return;
            }

            MinecraftServer server = EntityServerUtil.getServer(player);
            if (server == null) {
                return;
            }

            if (!EntityServerUtil.isOwnerOrOperator(player)) {
                player.sendSystemMessage(ComponentUtil.literal("Only the host or an operator can start an online match."));
                return;
            }

            // Only failure is reported back, and only to the requester; a successful start sends
            // nothing from here.
            if (!OnlineMatchStartManager.startResolvedMatch(server, msg.matchId, msg.definitionJson)) {
                player.sendSystemMessage(ComponentUtil.literal("Unable to start online match right now."));
            }
        });

        // The packet is marked handled right away, before the queued work has run.
        ctx.setPacketHandled(true);
    }
}
