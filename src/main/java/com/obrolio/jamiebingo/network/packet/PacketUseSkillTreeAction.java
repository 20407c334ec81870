/*
 * Carries a skill-tree action from a client: a node id, a choice index and an x/y position. The
 * server applies it for the sending player during an active skill-tree game. If
 * BingoGameData.applySkillTreeTargetedAction accepts the action, every online player on the
 * sender's team is sent a fresh skill-tree view, and the sender is then sent a packet that closes
 * the action. A rejected action or a game in the wrong state sends nothing back.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class PacketUseSkillTreeAction {
    private final String nodeId;
    private final int choiceIndex;
    private final int x;
    private final int y;

    public PacketUseSkillTreeAction(String nodeId, int choiceIndex, int x, int y) {
        // A null node id becomes the empty string, because writeUtf cannot write null.
        this.nodeId = nodeId == null ? "" : nodeId;
        this.choiceIndex = choiceIndex;
        this.x = x;
        this.y = y;
    }

    public static void encode(PacketUseSkillTreeAction msg, FriendlyByteBuf buf) {
        // writeUtf and readUtf without a length use the default 32767-character limit. The fields
        // are read back in the same order they are written.
        buf.writeUtf(msg.nodeId);
        buf.writeInt(msg.choiceIndex);
        buf.writeInt(msg.x);
        buf.writeInt(msg.y);
    }

    public static PacketUseSkillTreeAction decode(FriendlyByteBuf buf) {
        return new PacketUseSkillTreeAction(buf.readUtf(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    public static void handle(PacketUseSkillTreeAction msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;

            MinecraftServer server = EntityServerUtil.getServer(sender);
            if (server == null) return;

            BingoGameData data = BingoGameData.get(server);
            // Actions are ignored unless the game data exists, the mode is skill tree and a game
            // is running.
            if (data == null || !data.isSkillTreeMode() || !data.isActive()) return;

            UUID senderId = EntityUtil.getUUID(sender);
            // The method returns false when it rejects the action. In that case no view refresh or
            // close packet is sent.
            if (!data.applySkillTreeTargetedAction(server, senderId, msg.nodeId, msg.choiceIndex, msg.x, msg.y)) {
                return;
            }

            // The sender's team is looked up once. Each online player whose team matches it,
            // including the sender, gets a rebuilt skill-tree view so that the whole team sees the
            // change.
            UUID teamId = TeamData.get(server).getTeamForPlayer(senderId);
            for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
                UUID playerTeamId = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(player));
                // If the sender has no team, teamId is null and no one is refreshed, but the close
                // packet below is still sent.
                if (teamId != null && teamId.equals(playerTeamId)) {
                    NetworkHandler.sendToPlayer(player, PacketOpenSkillTree.fromServer(server, player));
                }
            }
            // The close packet goes only to the sender, after the team refresh packets have been
            // queued.
            NetworkHandler.sendToPlayer(sender, new PacketCloseSkillTreeAction());
        });
        ctx.setPacketHandled(true);
    }
}
