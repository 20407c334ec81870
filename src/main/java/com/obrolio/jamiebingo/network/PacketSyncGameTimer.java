package com.obrolio.jamiebingo.network;

import com.obrolio.jamiebingo.client.ClientGameState;
import com.obrolio.jamiebingo.util.DistExecutor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Server to client: the HUD game timer. visible false hides it; countdown true means seconds are
 * the time left, otherwise the time played; rushEnabled/rushSeconds describe rush mode.
 */
public record PacketSyncGameTimer(boolean visible, boolean countdown, int seconds, boolean rushEnabled, int rushSeconds) {

    public static void encode(PacketSyncGameTimer msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.visible);
        buf.writeBoolean(msg.countdown);
        buf.writeInt(msg.seconds);
        buf.writeBoolean(msg.rushEnabled);
        buf.writeInt(msg.rushSeconds);
    }

    public static PacketSyncGameTimer decode(FriendlyByteBuf buf) {
        return new PacketSyncGameTimer(buf.readBoolean(), buf.readBoolean(), buf.readInt(), buf.readBoolean(), buf.readInt());
    }

    public static void handle(PacketSyncGameTimer msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientGameState.timerVisible = msg.visible;
            ClientGameState.timerSeconds = msg.seconds;
        }));
        ctx.setPacketHandled(true);
    }
}
