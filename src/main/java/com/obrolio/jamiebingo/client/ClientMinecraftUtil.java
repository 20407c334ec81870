package com.obrolio.jamiebingo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/** Null-safe access to the client. */
public final class ClientMinecraftUtil {
    private ClientMinecraftUtil() {}

    /** The client, or null when there is none. */
    public static Minecraft getMinecraft() {
        return Minecraft.getInstance();
    }

    public static LocalPlayer getPlayer() {
        return getPlayer(getMinecraft());
    }

    public static LocalPlayer getPlayer(Minecraft mc) {
        return mc == null ? null : mc.player;
    }

    public static Gui getGui(Minecraft mc) {
        return mc == null ? null : mc.gui;
    }

    /** The open screen, or null. */
    public static Screen getScreen(Minecraft mc) {
        return mc == null ? null : mc.gui.screen();
    }

    /** Opens the screen; null closes the open one. */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) mc.gui.setScreen(screen);
    }

    public static void setScreen(Screen screen) {
        setScreen(getMinecraft(), screen);
    }
}
