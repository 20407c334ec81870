package com.obrolio.jamiebingo.bingo;

/** What a card is made of. */
public enum CardComposition {
    /** Items only. */
    CLASSIC_ONLY,
    /** Items and quests drawn from one pool. */
    HYBRID_CATEGORY,
    /** Each slot is a quest with the game's quest percentage, otherwise an item. */
    HYBRID_PERCENT
}
