package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.BingoCard;

import java.util.Collection;
import java.util.Set;

/** The card the local player sees, as last synced (PacketSyncCard). */
public final class ClientCardData {
    private static BingoCard card;
    private static Set<String> revealedSlotIds = Set.of();
    private static Set<String> highlightedSlotIds = Set.of();
    private static boolean animationSuppressed;

    private ClientCardData() {}

    /** The current card, or null. */
    public static BingoCard getCard() {
        return card;
    }

    public static void set(BingoCard newCard, Collection<String> revealed, Collection<String> highlighted, boolean suppressAnimation) {
        card = newCard;
        revealedSlotIds = revealed == null ? Set.of() : Set.copyOf(revealed);
        highlightedSlotIds = highlighted == null ? Set.of() : Set.copyOf(highlighted);
        animationSuppressed = suppressAnimation;
    }

    public static boolean isRevealed(String slotId) {
        return slotId != null && revealedSlotIds.contains(slotId);
    }

    public static boolean isHighlighted(String slotId) {
        return slotId != null && highlightedSlotIds.contains(slotId);
    }

    /** Whether the last card sync asked for no opening animation. */
    public static boolean isAnimationSuppressed() {
        return animationSuppressed;
    }

    public static void clear() {
        card = null;
        revealedSlotIds = Set.of();
        highlightedSlotIds = Set.of();
        animationSuppressed = false;
    }
}
