/*
 * An empty client request to reopen the skill tree; the server answers with a full snapshot that
 * has openScreen set, but only during an active skill-tree game.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.util.EntityServerUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

/*
 * CLIENT -> SERVER
 * Reopen the in-game Skill Tree UI.
 */
public class PacketRequestOpenSkillTree {
    public static void encode(PacketRequestOpenSkillTree msg, FriendlyByteBuf buf) {
    }

    public static PacketRequestOpenSkillTree decode(FriendlyByteBuf buf) {
        return new PacketRequestOpenSkillTree();
    }

    public static void handle(PacketRequestOpenSkillTree msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            var player = ctx.getSender();
            if (player == null) return;

            var server = EntityServerUtil.getServer(player);
            if (server == null) return;

            var data = BingoGameData.get(server);
            // Outside an active skill-tree game the request is dropped without any reply.
            if (data == null || !data.isActive() || !data.isSkillTreeMode()) return;

            // Passing true makes the client open the screen, unlike the purchase refreshes, which
            // send false.
            NetworkHandler.sendToPlayer(
                    player,
                    PacketOpenSkillTree.fromServer(server, player, true)
            );
        });
        ctx.setPacketHandled(true);
    }
}
