package com.obrolio.jamiebingo.client;

/**
 * The buff-or-debuff wheel shown when a power slot resolves. Each start is one event: its nonce
 * counts up from 1 so other clients of an online match can tell a new spin from a repeat.
 */
public final class ClientPowerSlotWheelAnimation {
    private static volatile int eventNonce;
    private static volatile boolean buffResult;

    private ClientPowerSlotWheelAnimation() {}

    /** Starts a spin that lands on buff (true) or debuff (false). */
    public static synchronized void start(boolean buff) {
        eventNonce++;
        buffResult = buff;
    }

    /** The number of spins started so far; 0 before the first. */
    public static int eventNonce() {
        return eventNonce;
    }

    /** What the last spin landed on. */
    public static boolean buffResult() {
        return buffResult;
    }
}
