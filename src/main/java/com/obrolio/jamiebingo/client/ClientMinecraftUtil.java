/*
 * Wraps the client instance and its player, GUI, screen, window, font and sound manager in static
 * getters that return null rather than failing when the client they are given is null. The
 * no-argument forms look the instance up themselves, while the others take it so a caller can
 * fetch it once and reuse it.
 */
package com.obrolio.jamiebingo.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

/** Null-safe access to the client. */
public final class ClientMinecraftUtil {
    private ClientMinecraftUtil() {}

    /** The client, or null when there is none. */
    public static Minecraft getMinecraft() {
        return Minecraft.getInstance();
    }

    public static LocalPlayer getPlayer() {
        // Goes through the one-argument form so both forms share its null check.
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
        // With a null client the call does nothing, so no screen opens or closes.
        if (mc != null) mc.gui.setScreen(screen);
    }

    public static void setScreen(Screen screen) {
        // The client is looked up here, so a null client makes this a no-op as well.
        setScreen(getMinecraft(), screen);
    }

    public static Window getWindow(Minecraft mc) {
        return mc == null ? null : mc.getWindow();
    }

    public static Font getFont(Minecraft mc) {
        return mc == null ? null : mc.font;
    }

    public static SoundManager getSoundManager(Minecraft mc) {
        return mc == null ? null : mc.getSoundManager();
    }
}
