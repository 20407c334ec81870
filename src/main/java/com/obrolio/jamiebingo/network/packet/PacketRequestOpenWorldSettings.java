/*
 * An empty client request to open the world settings screen; the server opens it through
 * WorldSettingsItem.openFor only when every pregame check passes.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.item.WorldSettingsItem;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.world.PregameBoxManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketRequestOpenWorldSettings {
    public static void encode(PacketRequestOpenWorldSettings msg, FriendlyByteBuf buf) {
    }

    public static PacketRequestOpenWorldSettings decode(FriendlyByteBuf buf) {
        return new PacketRequestOpenWorldSettings();
    }

    public static void handle(PacketRequestOpenWorldSettings msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            var player = ctx.getSender();
            if (player == null) return;

            var server = EntityServerUtil.getServer(player);
            if (server == null) return;

            BingoGameData data = BingoGameData.get(server);
            if (data == null) return;
            // Settings can only be opened before a game starts, while the pregame box is active,
            // and when the player stands inside it.
            if (data.isActive()) return;
            if (!data.pregameBoxActive) return;
            // Any check that fails ends the request silently without a reply.
            if (!PregameBoxManager.isInsideBox(player, data)) return;

            WorldSettingsItem.openFor(player);
        });
        ctx.setPacketHandled(true);
    }

}
