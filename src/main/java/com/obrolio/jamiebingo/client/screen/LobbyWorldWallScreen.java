/*
 * Wraps the world settings screen with flag true; reloadFromStore simply calls
 * reloadEmbeddedState.
 */
package com.obrolio.jamiebingo.client.screen;

public final class LobbyWorldWallScreen extends BingoWorldSettingsScreen {
    public LobbyWorldWallScreen() {
        super(true);
    }

    public void reloadFromStore() {
        reloadEmbeddedState();
    }
}
