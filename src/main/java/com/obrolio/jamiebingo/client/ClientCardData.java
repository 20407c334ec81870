package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.BingoCard;

/** The card the local player sees, as last synced (PacketSyncCard). */
public final class ClientCardData {
    private static BingoCard card;

    private ClientCardData() {}

    /** The current card, or null. */
    public static BingoCard getCard() {
        return card;
    }

    public static void set(BingoCard newCard) {
        card = newCard;
    }

    public static void clear() {
        card = null;
    }
}
