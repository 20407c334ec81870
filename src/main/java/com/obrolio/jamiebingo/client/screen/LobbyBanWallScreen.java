package com.obrolio.jamiebingo.client.screen;

/**
 * BanManagerScreen as the embedded lobby wall, with no parent screen.
 */
public final class LobbyBanWallScreen extends BanManagerScreen {
    public LobbyBanWallScreen() {
        super(null, true);
    }
}
