/*
 * Static helpers that switch the client screen between the three online pages: bingo settings,
 * world settings and the queue; each call builds a new screen instance, so every page starts from
 * fresh state.
 */
package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.client.ClientMinecraftUtil;

import net.minecraft.client.Minecraft;

public final class OnlinePreferencesNavigator {
    private OnlinePreferencesNavigator() {
    }

    public static void openGamePage() {
        Minecraft mc = ClientMinecraftUtil.getMinecraft();
        ClientMinecraftUtil.setScreen(mc, new OnlineControllerSettingsScreen());
    }

    public static void openWorldPage() {
        Minecraft mc = ClientMinecraftUtil.getMinecraft();
        ClientMinecraftUtil.setScreen(mc, new OnlineWorldSettingsScreen());
    }

    public static void openQueuePage() {
        Minecraft mc = ClientMinecraftUtil.getMinecraft();
        ClientMinecraftUtil.setScreen(mc, new OnlinePlayScreen());
    }
}
