/*
 * Item whose use sends a PacketOpenQuestMaker to the using player from the server. Both sides
 * report success, and only the server side sends anything.
 */
package com.obrolio.jamiebingo.item;

import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketOpenQuestMaker;
import com.obrolio.jamiebingo.util.InteractionResultUtil;
import com.obrolio.jamiebingo.util.LevelSideUtil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class QuestMakerItem extends Item {

    public QuestMakerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {

        // The side check keeps the packet to a single send from the server. The instanceof check
        // supplies the ServerPlayer that sendToPlayer needs.
        if (!LevelSideUtil.isClientSide(level)
                && player instanceof ServerPlayer serverPlayer) {

            NetworkHandler.sendToPlayer(serverPlayer, new PacketOpenQuestMaker());
        }

        // Success is returned even when nothing was sent, such as on the client.
        return InteractionResultUtil.success();
    }
}
