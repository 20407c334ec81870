/*
 * Blocks players' right-click uses of items, blocks and entities on the server while the bingo
 * world regeneration is running or queued, and tells the player why. Each handler returns true
 * when it blocked the interaction.
 */
package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.LevelSideUtil;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public final class WorldRegenInteractionGuard {

    private WorldRegenInteractionGuard() {
    }

    public static boolean onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        return cancelIfRegenerating(event);
    }

    /**
     * Besides the shared fail result, both block use and item use are denied, since a block click
     * can trigger either one.
     */
    public static boolean onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (cancelIfRegenerating(event)) {
            event.setUseBlock(Result.DENY);
            event.setUseItem(Result.DENY);
            return true;
        }
        return false;
    }

    public static boolean onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        return cancelIfRegenerating(event);
    }

    public static void notifyUnavailable(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.sendSystemMessage(ComponentUtil.literal("Items are unavailable while the bingo world is regenerating."));
    }

    /**
     * Sets a fail result and messages the player only for a server player on the server side
     * during regeneration. Any other event is left untouched and gives false.
     */
    private static boolean cancelIfRegenerating(PlayerInteractEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return false;
        }
        // Only cancel on the server's copy of the event.
        if (LevelSideUtil.isClientSide(event.getLevel())) {
            return false;
        }
        if (!isRegenerating(player)) {
            return false;
        }

        event.setCancellationResult(InteractionResult.FAIL);
        notifyUnavailable(player);
        return true;
    }

    /**
     * Counts as regenerating when a regeneration is running or only queued. No server or no game
     * data gives false.
     */
    private static boolean isRegenerating(ServerPlayer player) {
        MinecraftServer server = EntityServerUtil.getServer(player);
        if (server == null) {
            return false;
        }
        BingoGameData data = BingoGameData.get(server);
        return data != null && (data.worldRegenInProgress || data.worldRegenQueued);
    }
}
