/*
 * Item that, when used on the server by a ServerPlayer, has BanManagerNetworking.sendState send
 * that player the ban manager state with its flag set to true. It reports success on both sides.
 */
package com.obrolio.jamiebingo.item;

import com.obrolio.jamiebingo.ban.BanManagerNetworking;
import com.obrolio.jamiebingo.util.InteractionResultUtil;
import com.obrolio.jamiebingo.util.LevelSideUtil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class BanManagerItem extends Item {


    public BanManagerItem(Properties properties) {
        super(properties);
    }


    @Override
    public InteractionResult use(
            Level level,
            Player player,
            InteractionHand hand
    ) {

        // Only the logical server with a real ServerPlayer sends, so the client-side call of use
        // adds no second send.
        if (!LevelSideUtil.isClientSide(level)
                && player instanceof ServerPlayer serverPlayer) {

            BanManagerNetworking
                    .sendState(serverPlayer, true);
        }

        return InteractionResultUtil.success();
    }
}
