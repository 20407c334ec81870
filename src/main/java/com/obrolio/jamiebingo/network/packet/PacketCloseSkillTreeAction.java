/*
 * Carries no data: its arrival alone makes the client run
 * ClientPacketHandlers.handleCloseSkillTreeAction on the main thread for Dist.CLIENT.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.client.ClientPacketHandlers;
import com.obrolio.jamiebingo.util.DistExecutor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class PacketCloseSkillTreeAction {

    /**
     * Nothing is written, so decode builds a fresh instance without reading any bytes.
     */
    public static void encode(PacketCloseSkillTreeAction msg, FriendlyByteBuf buf) {}

    public static PacketCloseSkillTreeAction decode(FriendlyByteBuf buf) {
        return new PacketCloseSkillTreeAction();
    }

    public static void handle(PacketCloseSkillTreeAction msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> ClientPacketHandlers::handleCloseSkillTreeAction));
        ctx.setPacketHandled(true);
    }
}
