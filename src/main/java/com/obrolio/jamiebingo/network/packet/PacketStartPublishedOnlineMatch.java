/*
 * Asks the server to start a published online match from a match id plus three seed strings:
 * settings, world and card. Unlike the resolved-match packet, it sends seeds rather than a JSON
 * definition. encode and decode move the four strings in one fixed order. handle runs on the main
 * thread, ignores packets with no sender or server, and refuses anyone who is not the host or an
 * operator. It then hands the seeds to OnlineMatchStartManager.startPublishedMatch and tells the
 * requester only if that call returns false.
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

public class PacketStartPublishedOnlineMatch {
    private final String matchId;
    private final String settingsSeed;
    private final String worldSeed;
    private final String cardSeed;

    public PacketStartPublishedOnlineMatch(String matchId, String settingsSeed, String worldSeed, String cardSeed) {
        // Each null argument becomes the empty string, so none of the four fields is ever null.
        this.matchId = matchId == null ? "" : matchId;
        this.settingsSeed = settingsSeed == null ? "" : settingsSeed;
        this.worldSeed = worldSeed == null ? "" : worldSeed;
        this.cardSeed = cardSeed == null ? "" : cardSeed;
    }

    public static void encode(PacketStartPublishedOnlineMatch msg, FriendlyByteBuf buf) {
        // The write order is id, settings seed, world seed, card seed. decode must read in exactly
        // this order.
        FriendlyByteBufUtil.writeString(buf, msg.matchId);
        FriendlyByteBufUtil.writeString(buf, msg.settingsSeed);
        FriendlyByteBufUtil.writeString(buf, msg.worldSeed);
        FriendlyByteBufUtil.writeString(buf, msg.cardSeed);
    }

    public static PacketStartPublishedOnlineMatch decode(FriendlyByteBuf buf) {
        // The card seed gets a limit argument of 200,000, while the other three get 32767.
        return new PacketStartPublishedOnlineMatch(
                FriendlyByteBufUtil.readString(buf, 32767),
                FriendlyByteBufUtil.readString(buf, 32767),
                FriendlyByteBufUtil.readString(buf, 32767),
                FriendlyByteBufUtil.readString(buf, 200_000)
        );
    }

    public static void handle(PacketStartPublishedOnlineMatch msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            // A packet with no player sender is dropped silently.
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }

            MinecraftServer server = EntityServerUtil.getServer(player);
            if (server == null) {
                return;
            }

            // The permission check comes before any start attempt, so a refused player changes no
            // match state.
            if (!EntityServerUtil.isOwnerOrOperator(player)) {
                player.sendSystemMessage(ComponentUtil.literal("Only the host or an operator can start an online match."));
                return;
            }

            // All four strings are passed unchanged, including any that were empty.
            if (!OnlineMatchStartManager.startPublishedMatch(
                    server,
                    msg.matchId,
                    msg.settingsSeed,
                    msg.worldSeed,
                    msg.cardSeed
            )) {
                player.sendSystemMessage(ComponentUtil.literal("Unable to start online match right now."));
            }
        });

        // Handled is set straight away; the queued work runs afterwards.
        ctx.setPacketHandled(true);
    }
}
