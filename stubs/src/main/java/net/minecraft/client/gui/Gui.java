// Stand-in for the host class net.minecraft.client.gui.Gui, not the real one: the screen slot, the chat
// and the action-bar line.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    /** The in-game HUD part of the GUI (its chat); in the stand-in the Gui itself. */
    public final Gui hud = this;
    private Screen screen;
    private Component overlayMessage;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) next.init(minecraft, minecraft.guiWidth(), minecraft.guiHeight());
    }

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessage = message;
    }

    public Component overlayMessage() {
        return overlayMessage;
    }
}
