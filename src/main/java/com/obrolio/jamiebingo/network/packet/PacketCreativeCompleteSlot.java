/*
 * Lets a creative-mode player complete a bingo slot by sending its id to the server. On the main
 * thread, handle drops the request unless several conditions hold: the sender exists, the id is
 * non-blank, the player is in creative mode, a game is active with a card and no start countdown,
 * and the player's card contains the slot. Depending on the win condition, it then reveals a
 * hangman slot, completes the tile through DropSlotsManager, or marks the slot completed in
 * BingoGameData.
 */
package com.obrolio.jamiebingo.network.packet;

import com.obrolio.jamiebingo.bingo.HangmanTicker;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.dropslots.DropSlotsManager;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PacketCreativeCompleteSlot {
    private final String slotId;

    public PacketCreativeCompleteSlot(String slotId) {
        // A null id becomes the empty string, which handle later rejects as blank.
        this.slotId = slotId == null ? "" : slotId;
    }

    public static void encode(PacketCreativeCompleteSlot msg, FriendlyByteBuf buf) {
        FriendlyByteBufUtil.writeString(buf, msg.slotId);
    }

    public static PacketCreativeCompleteSlot decode(FriendlyByteBuf buf) {
        return new PacketCreativeCompleteSlot(FriendlyByteBufUtil.readString(buf, 32767));
    }

    public static void handle(PacketCreativeCompleteSlot msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            // The sender is read inside the queued work, so a packet without a sending player
            // stops here.
            ServerPlayer player = ctx.getSender();
            if (player == null || msg.slotId.isBlank()) {
                return;
            }
            if (player.gameMode.getGameModeForPlayer() != GameType.CREATIVE) {
                return;
            }
            MinecraftServer server = EntityServerUtil.getServer(player);
            if (server == null) {
                return;
            }
            BingoGameData data = BingoGameData.get(server);
            if (!data.isActive() || data.getCurrentCard() == null || data.startCountdownActive) {
                return;
            }
            UUID playerId = EntityUtil.getUUID(player);
            if (!data.cardContainsForPlayer(playerId, msg.slotId)) {
                return;
            }
            // In hangman mode before the slot is revealed, the request ends here if
            // revealSlotForCreativeTesting returns true, so the slot is revealed rather than
            // completed. A false result falls through to the completion below.
            if (data.winCondition == WinCondition.HANGMAN && !data.hangmanSlotRevealed) {
                if (HangmanTicker.revealSlotForCreativeTesting(server, data, msg.slotId)) {
                    return;
                }
            }
            if (data.winCondition == WinCondition.DROP_SLOTS) {
                // Drop Slots completes the tile on the team's board, not the hidden generated card.
                DropSlotsManager.complete(server, data, TeamData.get(server).getTeamForPlayer(playerId), playerId, msg.slotId);
            } else {
                data.markCompleted(playerId, msg.slotId);
            }
        });
        ctx.setPacketHandled(true);
    }
}
