/*
 * Handles a client request to set or clear the rarity override of one goal id. handle runs on the
 * main thread and drops requests with no sender, server or id, or while a game is active.
 * Otherwise it edits the override map in place, marks the data dirty and broadcasts the new state.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.ban.BanManagerNetworking;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

/** A rarity step from the Rarity Changer: sets the game's override of one goal; a blank rarity drops it. */
public final class PacketSetRarityOverride {
    private final String id;
    private final String rarity;

    public PacketSetRarityOverride(String id, String rarity) {
        // Nulls become empty strings. Unlike the blacklist packet, nothing is trimmed, and a
        // rarity of only spaces counts as blank and removes the override.
        this.id = id == null ? "" : id;
        this.rarity = rarity == null ? "" : rarity;
    }

    public static void encode(PacketSetRarityOverride msg, FriendlyByteBuf buf) {
        FriendlyByteBufUtil.writeString(buf, msg.id);
        FriendlyByteBufUtil.writeString(buf, msg.rarity);
    }

    public static PacketSetRarityOverride decode(FriendlyByteBuf buf) {
        return new PacketSetRarityOverride(FriendlyByteBufUtil.readString(buf, 32767), FriendlyByteBufUtil.readString(buf, 32767));
    }

    public static void handle(PacketSetRarityOverride msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            MinecraftServer server = EntityServerUtil.getServer(sender);
            if (sender == null || server == null || msg.id.isBlank()) {
                return;
            }

            BingoGameData data = BingoGameData.get(server);
            if (data.isActive()) {
                return;
            }

            if (msg.rarity.isBlank()) {
                data.getRarityOverrides().remove(msg.id);
            } else {
                // put replaces any earlier override for the same id.
                data.getRarityOverrides().put(msg.id, msg.rarity);
            }
            // The map was changed in place, so the data is marked dirty here before clients are
            // told.
            SavedDataUtil.markDirty(data);
            BanManagerNetworking.broadcastState(server);
        });
        ctx.setPacketHandled(true);
    }
}
