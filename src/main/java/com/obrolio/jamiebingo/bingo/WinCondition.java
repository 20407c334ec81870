package com.obrolio.jamiebingo.bingo;

/** How a game is won, or which mode it plays. */
public enum WinCondition {
    FULL,
    LINE,
    BLIND,
    LOCKOUT,
    RARITY,
    UNIQUE,
    CARD_SWAP,
    DROP_SLOTS,
    HANGMAN,
    RANDOM
}
