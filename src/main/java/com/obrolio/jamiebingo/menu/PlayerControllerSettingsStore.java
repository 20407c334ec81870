package com.obrolio.jamiebingo.menu;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per player, the controller settings they edited in the lobby and have not applied yet. No code
 * edits them in this form, so none are kept.
 */
public final class PlayerControllerSettingsStore {
    private PlayerControllerSettingsStore() {}

    /** Forgets the player's edited settings, so the next view starts from the server's data. */
    public static void clear(ServerPlayer player) {
    }
}
