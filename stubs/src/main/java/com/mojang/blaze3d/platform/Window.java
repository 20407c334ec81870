// Stand-in for the host class com.mojang.blaze3d.platform.Window, not the real one: no real window, only
// the GUI-scaled size of the client's frame.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

public class Window {
    private final Minecraft minecraft;

    public Window(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public int getGuiScaledWidth() {
        return minecraft.guiWidth();
    }

    public int getGuiScaledHeight() {
        return minecraft.guiHeight();
    }
}
