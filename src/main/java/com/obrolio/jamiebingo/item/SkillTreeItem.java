/*
 * Item that opens the skill tree screen, but only while a Skill Tree match is running. On the
 * server it reads BingoGameData, and either tells the player the screen is unavailable or sends a
 * PacketOpenSkillTree built from the server, the player and true.
 */
package com.obrolio.jamiebingo.item;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketOpenSkillTree;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.InteractionResultUtil;
import com.obrolio.jamiebingo.util.LevelSideUtil;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class SkillTreeItem extends Item {

    public SkillTreeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {

        // The client returns right away. Every check and the reply happen on the server.
        if (LevelSideUtil.isClientSide(level)) {
            return InteractionResultUtil.success();
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultUtil.success();
        }

        MinecraftServer server = EntityServerUtil.getServer(serverPlayer);

        // Without a server there is no game data to check, so the use succeeds quietly.
        if (server == null) {
            return InteractionResultUtil.success();
        }

        BingoGameData data = BingoGameData.get(server);

        // Missing data, an inactive game or another mode all give the same message instead of the
        // screen.
        if (data == null || !data.isActive() || !data.isSkillTreeMode()) {
            serverPlayer.sendSystemMessage(ComponentUtil.literal(
                    "Skill Tree is only available during active Skill Tree matches."));
            return InteractionResultUtil.success();
        }

        // The packet is built from live server state at the moment of use, so the screen shows
        // current data.
        NetworkHandler.sendToPlayer(
                serverPlayer,
                PacketOpenSkillTree.fromServer(server, serverPlayer, true)
        );

        return InteractionResultUtil.success();
    }
}
