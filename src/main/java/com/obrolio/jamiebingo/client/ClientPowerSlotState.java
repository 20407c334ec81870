package com.obrolio.jamiebingo.client;

/** The power slot of the current match as the client last saw it: which slot, its name and time left. */
public final class ClientPowerSlotState {
    private static volatile boolean active;
    private static volatile String slotId = "";
    private static volatile String displayName = "";
    private static volatile int remainingSeconds = -1;

    private ClientPowerSlotState() {}

    public static void set(boolean isActive, String id, String name, int secondsLeft) {
        active = isActive;
        slotId = id == null ? "" : id;
        displayName = name == null ? "" : name;
        remainingSeconds = secondsLeft;
    }

    public static void clear() {
        set(false, "", "", -1);
    }
}
