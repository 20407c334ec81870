package com.obrolio.jamiebingo.bingo;

/** What a card is made of. */
public enum CardComposition {
    /** Items only. */
    CLASSIC_ONLY,
    /** Items and quests: each slot is a quest with the game's quest percentage, otherwise an item. */
    HYBRID_CATEGORY
}
