package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.ComponentUtil;

import net.minecraft.client.gui.screens.Screen;

/**
 * The game controller screen in its plainest form: it holds the custom quest mode the server
 * last synced (PacketSyncCustomQuestMode).
 */
public class BingoControllerScreen extends Screen {
    private static volatile int syncedCustomQuestMode = 0;

    public BingoControllerScreen() {
        super(ComponentUtil.literal("Bingo Controller"));
    }

    /** Stores the server's custom quest mode; an open controller screen reads it from here. */
    public static void syncCustomQuestMode(int mode) {
        syncedCustomQuestMode = BingoGameData.clampCustomQuestMode(mode);
    }

    /** The custom quest mode last synced from the server. */
    public static int syncedCustomQuestMode() {
        return syncedCustomQuestMode;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
