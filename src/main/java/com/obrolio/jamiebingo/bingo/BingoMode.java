/*
 * A game mode enum; its only constant is CLASSIC.
 */
package com.obrolio.jamiebingo.bingo;

public enum BingoMode {
    CLASSIC
}
