/*
 * Handles a client's request to buy a skill-tree node. On the server thread it checks for a
 * sender, a server and an active game in skill-tree mode, then asks BingoGameData to make the
 * purchase. On success every online player on the buyer's team gets a fresh skill-tree snapshot,
 * and if the node needs a target that is available, the buyer alone is sent the target picker.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class PacketPurchaseSkillTreeNode {

    private final String nodeId;

    public PacketPurchaseSkillTreeNode(String nodeId) {
        // A null node id becomes an empty string, so encode always has a value to write.
        this.nodeId = nodeId == null ? "" : nodeId;
    }

    public static void encode(PacketPurchaseSkillTreeNode msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.nodeId);
    }

    public static PacketPurchaseSkillTreeNode decode(FriendlyByteBuf buf) {
        return new PacketPurchaseSkillTreeNode(buf.readUtf());
    }

    public static void handle(
            PacketPurchaseSkillTreeNode msg,
            CustomPayloadEvent.Context ctx
    ) {
        ctx.enqueueWork(() -> {
            var player = ctx.getSender();
            // No sending player means nothing to charge, so the request is ignored.
            if (player == null) return;

            var server = EntityServerUtil.getServer(player);
            if (server == null) return;

            var data = BingoGameData.get(server);
            // Purchases are only accepted while a game is active in skill-tree mode.
            if (data == null || !data.isSkillTreeMode() || !data.isActive()) return;

            // The buyer's team is looked up once, before the purchase, and used to choose who
            // receives the refresh.
            var teamId = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(player));
            // A failed purchase sends nothing back to anyone.
            if (data.purchaseSkillTreeNode(server, EntityUtil.getUUID(player), msg.nodeId)) {
                for (var p : ServerPlayerListUtil.getPlayers(server)) {
                    var playerTeamId = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(p));
                    // With a null team id no one is refreshed, not even the buyer.
                    if (teamId != null && teamId.equals(playerTeamId)) {
                        NetworkHandler.sendToPlayer(
                                p,
                                PacketOpenSkillTree.fromServer(server, p)
                        );
                    }
                }
                // The picker is only sent when the node needs a target and a selectable target
                // exists for this buyer.
                if (data.skillTreeNodeRequiresTarget(msg.nodeId)
                        && data.skillTreeNodeHasSelectableTarget(server, EntityUtil.getUUID(player), msg.nodeId)) {
                    NetworkHandler.sendToPlayer(
                            player,
                            PacketOpenSkillTreeAction.fromServer(server, player, msg.nodeId)
                    );
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}
