/*
 * Syncs a time offset for one dimension, sent as a dimension id string and a long. On receipt the
 * id is parsed, the offset is stored through SeparateDimensionManager.setSyncedTimeOffset, and on
 * the client ClientSeparateWorldTime is told that the offset for that dimension changed.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.client.ClientSeparateWorldTime;
import com.obrolio.jamiebingo.util.DistExecutor;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketSeparateWorldTime {
    private final String dimensionId;
    private final long offset;

    public PacketSeparateWorldTime(String dimensionId, long offset) {
        // A null id becomes an empty string, which the handler's tryParse will reject.
        this.dimensionId = dimensionId == null ? "" : dimensionId;
        this.offset = offset;
    }

    public static void encode(PacketSeparateWorldTime msg, FriendlyByteBuf buf) {
        // The same 512-character cap is used in encode and decode, so both sides agree on the
        // length limit.
        buf.writeUtf(msg.dimensionId, 512);
        buf.writeLong(msg.offset);
    }

    public static PacketSeparateWorldTime decode(FriendlyByteBuf buf) {
        return new PacketSeparateWorldTime(buf.readUtf(512), buf.readLong());
    }

    public static void handle(PacketSeparateWorldTime msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            // An id that fails to parse drops the packet before any offset is stored.
            Identifier dimId = Identifier.tryParse(msg.dimensionId);
            if (dimId == null) {
                return;
            }
            SeparateDimensionManager.setSyncedTimeOffset(dimId, msg.offset);
            // The stored offset is set first, so the client callback already sees the new value.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientSeparateWorldTime.onOffsetChanged(dimId)
            );
        });
        ctx.setPacketHandled(true);
    }
}
