/*
 * Carries a sound id with a volume and a pitch from the server to a client. handle queues
 * ClientTeamSound.play on the main thread, behind a Dist.CLIENT check.
 */
package com.obrolio.jamiebingo.network;

import com.obrolio.jamiebingo.client.ClientTeamSound;
import com.obrolio.jamiebingo.util.DistExecutor;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

/** Server to client: plays a sound (by id, e.g. "minecraft:block.note_block.chime") to the local player. */
public record PacketPlayTeamSound(String soundId, float volume, float pitch) {
    public PacketPlayTeamSound {
        // A null id becomes an empty string, so encode never writes null.
        soundId = soundId == null ? "" : soundId;
    }

    public static void encode(PacketPlayTeamSound msg, FriendlyByteBuf buf) {
        FriendlyByteBufUtil.writeString(buf, msg.soundId);
        buf.writeFloat(msg.volume);
        buf.writeFloat(msg.pitch);
    }

    public static PacketPlayTeamSound decode(FriendlyByteBuf buf) {
        // Fields are read in the order encode writes them: id, then volume, then pitch.
        return new PacketPlayTeamSound(FriendlyByteBufUtil.readString(buf, 256), buf.readFloat(), buf.readFloat());
    }

    public static void handle(PacketPlayTeamSound msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTeamSound.play(msg.soundId, msg.volume, msg.pitch)));
        ctx.setPacketHandled(true);
    }
}
