/*
 * Moves custom quest packs as one JSON string in both directions. When a player sends it, the
 * server parses the JSON and checks that the player is the host or an operator. It then saves and
 * applies the packs and sends them to every online player. When the packet arrives without a
 * sender, the packs are saved and applied locally. of() builds the packet from pack objects
 * through CustomQuestPackStore.toJson.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPack;
import com.obrolio.jamiebingo.quest.custom.CustomQuestPackStore;
import com.obrolio.jamiebingo.quest.custom.CustomQuestRegistry;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record PacketCustomQuestPacks(String json) {
    public PacketCustomQuestPacks {
        // A null json becomes "[]", so encode never writes null.
        json = json == null ? "[]" : json;
    }

    public static PacketCustomQuestPacks of(List<CustomQuestPack> packs) {
        return new PacketCustomQuestPacks(CustomQuestPackStore.toJson(packs));
    }

    public static void encode(PacketCustomQuestPacks msg, FriendlyByteBuf buf) {
        FriendlyByteBufUtil.writeString(buf, msg.json);
    }

    public static PacketCustomQuestPacks decode(FriendlyByteBuf buf) {
        // Incoming JSON may be up to 1024 * 1024 = 1,048,576 characters.
        return new PacketCustomQuestPacks(FriendlyByteBufUtil.readString(buf, 1024 * 1024));
    }

    public static void handle(PacketCustomQuestPacks msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            try {
                // Parsing happens before the permission check and before any save, so malformed
                // JSON throws into the catch below and nothing is saved or applied.
                List<CustomQuestPack> packs = CustomQuestPackStore.fromJson(msg.json);
                if (ctx.getSender() instanceof ServerPlayer sender) {
                    if (!EntityServerUtil.isOwnerOrOperator(sender)) {
                        sender.sendSystemMessage(ComponentUtil.literal("[Bingo] Only the host or an operator can save custom quest packs."));
                        return;
                    }
                    MinecraftServer server = EntityServerUtil.getServer(sender);
                    CustomQuestPackStore.save(packs);
                    CustomQuestRegistry.applyPacks(packs);
                    if (server != null) {
                        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
                            // Every online player, including the sender, gets a new packet built
                            // from the parsed packs. On arrival there is no sender, so it takes
                            // the else branch.
                            NetworkHandler.sendToPlayer(player, of(packs));
                        }
                    }
                } else {
                    CustomQuestPackStore.save(packs);
                    CustomQuestRegistry.applyPacks(packs);
                }
            } catch (Throwable error) {
                // Any Throwable raised while parsing, saving, applying or sending ends up here and
                // is only printed to standard error. Nothing is rethrown.
                System.err.println("[BingoMod] Rejected custom quest pack sync: " + error.getMessage());
            }
        });
        ctx.setPacketHandled(true);
    }
}
