/*
 * Gives an item whose use sends the player a PacketWorldSettingsState built from the server's
 * BingoGameData. openFor sends it with the flag true, and syncToAll builds it once with false and
 * sends it to each connected player.
 */
package com.obrolio.jamiebingo.item;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketWorldSettingsState;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.InteractionResultUtil;
import com.obrolio.jamiebingo.util.LevelSideUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Opens the world settings screen with the server's current world settings. */
public final class WorldSettingsItem extends Item {

    public WorldSettingsItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server side sends anything; on the client, and for a player that is not a
        // ServerPlayer, use still reports success.
        if (!LevelSideUtil.isClientSide(level) && player instanceof ServerPlayer serverPlayer) {
            openFor(serverPlayer);
        }
        return InteractionResultUtil.success();
    }

    /** Sends the player the world settings and opens their world settings screen. */
    public static void openFor(ServerPlayer player) {
        MinecraftServer server = EntityServerUtil.getServer(player);
        // Without a server there is no BingoGameData to read, so nothing is sent.
        if (server == null) return;
        NetworkHandler.sendToPlayer(player, PacketWorldSettingsState.of(BingoGameData.get(server), true));
    }

    /** Sends every player the current world settings, refreshing open screens. */
    public static void syncToAll(MinecraftServer server) {
        if (server == null) return;
        // One packet is built and the same object is sent to every player in the list.
        PacketWorldSettingsState state = PacketWorldSettingsState.of(BingoGameData.get(server), false);
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            NetworkHandler.sendToPlayer(player, state);
        }
    }
}
