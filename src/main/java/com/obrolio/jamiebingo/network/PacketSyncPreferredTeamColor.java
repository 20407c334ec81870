/*
 * Sends the player's chosen team colour id from server to client as one int. handle queues a write
 * of that id to ClientGameState.preferredTeamColorId on the main thread, behind a Dist.CLIENT
 * check.
 */
package com.obrolio.jamiebingo.network;

import com.obrolio.jamiebingo.client.ClientGameState;
import com.obrolio.jamiebingo.util.DistExecutor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

/** Server to client: the team colour (a DyeColor id) the player has chosen in the lobby. */
public record PacketSyncPreferredTeamColor(int dyeColorId) {

    public static void encode(PacketSyncPreferredTeamColor msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.dyeColorId);
    }

    public static PacketSyncPreferredTeamColor decode(FriendlyByteBuf buf) {
        // The int is stored as read, with no range check.
        return new PacketSyncPreferredTeamColor(buf.readInt());
    }

    public static void handle(PacketSyncPreferredTeamColor msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientGameState.preferredTeamColorId = msg.dyeColorId));
        ctx.setPacketHandled(true);
    }
}
