/*
 * Sends one player's view of a bingo game from server to client and applies it to the client-side
 * stores. encode writes an optional grid row by row, then the win condition by name, the flags,
 * the slot id sets, the owner colours and the quest progress. decode reads them back in the same
 * order, clamps every count and builds a new record. handle queues applyOnClient on the main
 * thread behind a Dist.CLIENT check, and applyOnClient overwrites the game-state flags, the card,
 * the highlights, team progress and quest progress.
 */
package com.obrolio.jamiebingo.network;

import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.ClientCardData;
import com.obrolio.jamiebingo.client.ClientGameState;
import com.obrolio.jamiebingo.client.ClientHighlightedSlots;
import com.obrolio.jamiebingo.client.ClientProgressData;
import com.obrolio.jamiebingo.client.ClientQuestProgressData;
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
 * Server to client: the card a player sees, their team's progress and their own quest progress
 * (quest id to {progress, max}). A null card means "keep the card already shown" (a progress-only
 * sync); showCard false clears the card.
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
        boolean questsEnabled,
        Map<String, int[]> questProgress) {

    /**
     * Upper bound for each count decode reads for the id sets, the owner colours and quest
     * progress; a count of 5000 is read as 4096 and a negative count as 0.
     */
    private static final int MAX_ENTRIES = 4096;

    /** Without the player's quest progress (a card preview). */
    public PacketSyncCard(BingoCard card, WinCondition winCondition, boolean teamChestEnabled, boolean active,
            boolean spectator, boolean showCard, boolean hideGoalDetails, Set<String> completedSlotIds,
            Map<String, Integer> slotOwnerColorIds, Set<String> revealedSlotIds, Set<String> highlightedSlotIds,
            boolean suppressAnimation, boolean cardSwapPrepActive, boolean rarityModeEnabled, boolean questsEnabled) {
        // Quest progress becomes an empty map. applyOnClient always passes it to
        // ClientQuestProgressData.set, so a preview leaves the client with no quest progress.
        this(card, winCondition, teamChestEnabled, active, spectator, showCard, hideGoalDetails, completedSlotIds,
                slotOwnerColorIds, revealedSlotIds, highlightedSlotIds, suppressAnimation, cardSwapPrepActive,
                rarityModeEnabled, questsEnabled, Map.of());
    }

    /**
     * Null collections become empty ones, and the rest are copied with Set.copyOf and Map.copyOf.
     * These copies are unmodifiable, throw NullPointerException on null elements, keys or values,
     * and do not keep iteration order. The int[] values are shared, not copied.
     */
    public PacketSyncCard {
        completedSlotIds = completedSlotIds == null ? Set.of() : Set.copyOf(completedSlotIds);
        slotOwnerColorIds = slotOwnerColorIds == null ? Map.of() : Map.copyOf(slotOwnerColorIds);
        revealedSlotIds = revealedSlotIds == null ? Set.of() : Set.copyOf(revealedSlotIds);
        highlightedSlotIds = highlightedSlotIds == null ? Set.of() : Set.copyOf(highlightedSlotIds);
        questProgress = questProgress == null ? Map.of() : Map.copyOf(questProgress);
    }

    public static void encode(PacketSyncCard msg, FriendlyByteBuf buf) {
        // A presence flag comes before the grid so decode knows whether a size and slot data
        // follow.
        buf.writeBoolean(msg.card != null);
        if (msg.card != null) {
            int size = msg.card.getSize();
            buf.writeInt(size);
            // Slots go row by row, y outer and x inner, each behind its own flag so an empty cell
            // costs one boolean; decode walks the grid in the same order.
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
        // A null win condition goes out as an empty string, which matches no enum constant name,
        // so decode turns it back into null.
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
        buf.writeInt(msg.questProgress.size());
        for (Map.Entry<String, int[]> entry : msg.questProgress.entrySet()) {
            FriendlyByteBufUtil.writeString(buf, entry.getKey());
            // Index 0 is the progress and index 1 the max, so each array needs at least two
            // elements.
            buf.writeInt(entry.getValue()[0]);
            buf.writeInt(entry.getValue()[1]);
        }
    }

    public static PacketSyncCard decode(FriendlyByteBuf buf) {
        BingoCard card = null;
        if (buf.readBoolean()) {
            // Size is clamped to 0..10: 12 reads as 10, and -3 reads as 0 so no slots are read.
            int size = Math.max(0, Math.min(10, buf.readInt()));
            card = new BingoCard(size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // A false flag leaves that cell unset on the new card.
                    if (!buf.readBoolean()) continue;
                    String id = FriendlyByteBufUtil.readString(buf, 32767);
                    String name = FriendlyByteBufUtil.readString(buf, 32767);
                    String category = FriendlyByteBufUtil.readString(buf, 32767);
                    String rarity = FriendlyByteBufUtil.readString(buf, 32767);
                    // Arguments evaluate left to right, so the required count is read after the
                    // four strings, as encode wrote it.
                    card.setSlot(x, y, new BingoSlot(id, name, category, rarity, buf.readInt()));
                }
            }
        }
        // Scanning values() instead of calling valueOf keeps an unknown or empty name from
        // throwing; it just yields null.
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
            // Left-to-right evaluation reads the key before the value; a repeated key keeps the
            // later colour.
            ownerColors.put(FriendlyByteBufUtil.readString(buf, 32767), buf.readInt());
        }
        Set<String> revealed = readSet(buf);
        Set<String> highlighted = readSet(buf);
        boolean suppressAnimation = buf.readBoolean();
        boolean cardSwapPrepActive = buf.readBoolean();
        boolean rarityModeEnabled = buf.readBoolean();
        boolean questsEnabled = buf.readBoolean();
        int quests = Math.max(0, Math.min(MAX_ENTRIES, buf.readInt()));
        Map<String, int[]> questProgress = new LinkedHashMap<>();
        for (int i = 0; i < quests; i++) {
            // Each pair is rebuilt as {progress, max}, in the order encode wrote it.
            questProgress.put(FriendlyByteBufUtil.readString(buf, 32767), new int[]{buf.readInt(), buf.readInt()});
        }
        return new PacketSyncCard(card, winCondition, teamChestEnabled, active, spectator, showCard, hideGoalDetails,
                completed, ownerColors, revealed, highlighted, suppressAnimation, cardSwapPrepActive,
                rarityModeEnabled, questsEnabled, questProgress);
    }

    public static void handle(PacketSyncCard msg, CustomPayloadEvent.Context ctx) {
        // enqueueWork runs the update on the main thread rather than the network thread, while the
        // packet is marked handled at once.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> applyOnClient(msg)));
        ctx.setPacketHandled(true);
    }

    /** Updates the client mirrors. */
    private static void applyOnClient(PacketSyncCard msg) {
        ClientGameState.winCondition = msg.winCondition;
        // Each rarity flag needs both its win condition and rarityModeEnabled. CARD_SWAP with
        // rarity on sets only cardSwapRarityModeEnabled, UNIQUE sets only
        // uniqueRarityIntegrationEnabled, and any other condition clears both.
        ClientGameState.cardSwapRarityModeEnabled = msg.winCondition == WinCondition.CARD_SWAP && msg.rarityModeEnabled;
        ClientGameState.uniqueRarityIntegrationEnabled = msg.winCondition == WinCondition.UNIQUE && msg.rarityModeEnabled;
        ClientGameState.cardSwapQuestsEnabled = msg.questsEnabled;
        ClientGameState.cardSwapPrepActive = msg.cardSwapPrepActive;
        // showCard false clears the card whatever card came with it. A null card with showCard
        // true keeps the shown card and its highlights, since highlights are only replaced
        // together with a card.
        if (!msg.showCard) {
            ClientCardData.clear();
        } else if (msg.card != null) {
            ClientCardData.set(msg.card);
            ClientHighlightedSlots.set(msg.highlightedSlotIds);
        }
        // Team progress and quest progress are replaced on every packet, including progress-only
        // syncs.
        ClientProgressData.set(msg.completedSlotIds, msg.slotOwnerColorIds);
        ClientQuestProgressData.set(msg.questProgress);
    }

    /**
     * Writes the count and then each string, the layout readSet expects.
     */
    private static void writeSet(FriendlyByteBuf buf, Set<String> values) {
        buf.writeInt(values.size());
        for (String value : values) {
            FriendlyByteBufUtil.writeString(buf, value);
        }
    }

    private static Set<String> readSet(FriendlyByteBuf buf) {
        // The count is clamped to MAX_ENTRIES; duplicates collapse in the LinkedHashSet, which
        // keeps read order.
        int count = Math.max(0, Math.min(MAX_ENTRIES, buf.readInt()));
        Set<String> values = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            values.add(FriendlyByteBufUtil.readString(buf, 32767));
        }
        return values;
    }
}
