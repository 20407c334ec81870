package com.obrolio.jamiebingo.client.screen;

/**
 * BanManagerScreen built with no parent screen and the flag set to true.
 */
public final class LobbyBanWallScreen extends BanManagerScreen {
    public LobbyBanWallScreen() {
        super(null, true);
    }
}
