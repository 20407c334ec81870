package com.obrolio.jamiebingo.network;

import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.ClientCardData;
import com.obrolio.jamiebingo.client.ClientGameState;
import com.obrolio.jamiebingo.client.ClientHighlightedSlots;
import com.obrolio.jamiebingo.client.ClientProgressData;
import com.obrolio.jamiebingo.util.DistExecutor;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Server to client: the card a player sees and their team's progress. A null card means "keep
 * the card already shown" (a progress-only sync); showCard false clears the card.
 */
public record PacketSyncCard(
        BingoCard card,
        WinCondition winCondition,
        boolean teamChestEnabled,
        boolean active,
        boolean spectator,
        boolean showCard,
        boolean hideGoalDetails,
        Set<String> completedSlotIds,
        Map<String, Integer> slotOwnerColorIds,
        Set<String> revealedSlotIds,
        Set<String> highlightedSlotIds,
        boolean suppressAnimation,
        boolean cardSwapPrepActive,
        boolean rarityModeEnabled,
        boolean questsEnabled) {

    private static final int MAX_ENTRIES = 4096;

    public PacketSyncCard {
        completedSlotIds = completedSlotIds == null ? Set.of() : Set.copyOf(completedSlotIds);
        slotOwnerColorIds = slotOwnerColorIds == null ? Map.of() : Map.copyOf(slotOwnerColorIds);
        revealedSlotIds = revealedSlotIds == null ? Set.of() : Set.copyOf(revealedSlotIds);
        highlightedSlotIds = highlightedSlotIds == null ? Set.of() : Set.copyOf(highlightedSlotIds);
    }

    public static void encode(PacketSyncCard msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.card != null);
        if (msg.card != null) {
            int size = msg.card.getSize();
            buf.writeInt(size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    BingoSlot slot = msg.card.getSlot(x, y);
                    buf.writeBoolean(slot != null);
                    if (slot == null) continue;
                    FriendlyByteBufUtil.writeString(buf, slot.getId());
                    FriendlyByteBufUtil.writeString(buf, slot.getName());
                    FriendlyByteBufUtil.writeString(buf, slot.getCategory());
                    FriendlyByteBufUtil.writeString(buf, slot.getRarity());
                    buf.writeInt(slot.getRequiredCount());
                }
            }
        }
        FriendlyByteBufUtil.writeString(buf, msg.winCondition == null ? "" : msg.winCondition.name());
        buf.writeBoolean(msg.teamChestEnabled);
        buf.writeBoolean(msg.active);
        buf.writeBoolean(msg.spectator);
        buf.writeBoolean(msg.showCard);
        buf.writeBoolean(msg.hideGoalDetails);
        writeSet(buf, msg.completedSlotIds);
        buf.writeInt(msg.slotOwnerColorIds.size());
        for (Map.Entry<String, Integer> entry : msg.slotOwnerColorIds.entrySet()) {
            FriendlyByteBufUtil.writeString(buf, entry.getKey());
            buf.writeInt(entry.getValue());
        }
        writeSet(buf, msg.revealedSlotIds);
        writeSet(buf, msg.highlightedSlotIds);
        buf.writeBoolean(msg.suppressAnimation);
        buf.writeBoolean(msg.cardSwapPrepActive);
        buf.writeBoolean(msg.rarityModeEnabled);
        buf.writeBoolean(msg.questsEnabled);
    }

    public static PacketSyncCard decode(FriendlyByteBuf buf) {
        BingoCard card = null;
        if (buf.readBoolean()) {
            int size = Math.max(0, Math.min(10, buf.readInt()));
            card = new BingoCard(size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (!buf.readBoolean()) continue;
                    String id = FriendlyByteBufUtil.readString(buf, 32767);
                    String name = FriendlyByteBufUtil.readString(buf, 32767);
                    String category = FriendlyByteBufUtil.readString(buf, 32767);
                    String rarity = FriendlyByteBufUtil.readString(buf, 32767);
                    card.setSlot(x, y, new BingoSlot(id, name, category, rarity, buf.readInt()));
                }
            }
        }
        String win = FriendlyByteBufUtil.readString(buf, 64);
        WinCondition winCondition = null;
        for (WinCondition value : WinCondition.values()) {
            if (value.name().equals(win)) winCondition = value;
        }
        boolean teamChestEnabled = buf.readBoolean();
        boolean active = buf.readBoolean();
        boolean spectator = buf.readBoolean();
        boolean showCard = buf.readBoolean();
        boolean hideGoalDetails = buf.readBoolean();
        Set<String> completed = readSet(buf);
        int owners = Math.max(0, Math.min(MAX_ENTRIES, buf.readInt()));
        Map<String, Integer> ownerColors = new LinkedHashMap<>();
        for (int i = 0; i < owners; i++) {
            ownerColors.put(FriendlyByteBufUtil.readString(buf, 32767), buf.readInt());
        }
        Set<String> revealed = readSet(buf);
        Set<String> highlighted = readSet(buf);
        return new PacketSyncCard(card, winCondition, teamChestEnabled, active, spectator, showCard, hideGoalDetails,
                completed, ownerColors, revealed, highlighted,
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(PacketSyncCard msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> applyOnClient(msg)));
        ctx.setPacketHandled(true);
    }

    /** Updates the client mirrors. */
    private static void applyOnClient(PacketSyncCard msg) {
        ClientGameState.winCondition = msg.winCondition;
        ClientGameState.cardSwapRarityModeEnabled = msg.winCondition == WinCondition.CARD_SWAP && msg.rarityModeEnabled;
        ClientGameState.uniqueRarityIntegrationEnabled = msg.winCondition == WinCondition.UNIQUE && msg.rarityModeEnabled;
        ClientGameState.cardSwapQuestsEnabled = msg.questsEnabled;
        if (!msg.showCard) {
            ClientCardData.clear();
        } else if (msg.card != null) {
            ClientCardData.set(msg.card);
            ClientHighlightedSlots.set(msg.highlightedSlotIds);
        }
        ClientProgressData.set(msg.completedSlotIds, msg.slotOwnerColorIds);
    }

    private static void writeSet(FriendlyByteBuf buf, Set<String> values) {
        buf.writeInt(values.size());
        for (String value : values) {
            FriendlyByteBufUtil.writeString(buf, value);
        }
    }

    private static Set<String> readSet(FriendlyByteBuf buf) {
        int count = Math.max(0, Math.min(MAX_ENTRIES, buf.readInt()));
        Set<String> values = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            values.add(FriendlyByteBufUtil.readString(buf, 32767));
        }
        return values;
    }
}
