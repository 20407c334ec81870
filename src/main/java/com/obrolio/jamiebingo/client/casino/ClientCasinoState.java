package com.obrolio.jamiebingo.client.casino;

/**
 * The client's copy of the casino / split draft / split reroll phase. While it is active, the
 * casino Bingo screen owns the screen and the online queue, lobby and reveal screens hand over to
 * it. This form holds only the flag; the phases that set it come with the draft and reroll work.
 */
public final class ClientCasinoState {
    private static volatile boolean active;

    private ClientCasinoState() {}

    public static boolean isActive() {
        return active;
    }
}
