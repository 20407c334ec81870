/*
 * Carries a claim effect as JSON text of at most 262144 characters. On receipt the handler parses
 * it into DropSlotsClaimEffect through DropSlotsManager.JSON and passes it to
 * ClientDropSlotsEffects.accept on the main thread.
 */
package com.obrolio.jamiebingo.dropslots;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record PacketDropSlotsClaim(String json) {
    public static void encode(PacketDropSlotsClaim p, FriendlyByteBuf b) {
        b.writeUtf(p.json, 262144);
    }

    public static PacketDropSlotsClaim decode(FriendlyByteBuf b) {
        return new PacketDropSlotsClaim(b.readUtf(262144));
    }

    public static void handle(PacketDropSlotsClaim p, CustomPayloadEvent.Context c) {
        c.enqueueWork(() -> ClientDropSlotsEffects.accept(DropSlotsManager.JSON.fromJson(p.json, DropSlotsClaimEffect.class)));
        c.setPacketHandled(true);
    }
}
