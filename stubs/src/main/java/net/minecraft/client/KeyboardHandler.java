// Stand-in for the host class net.minecraft.client.KeyboardHandler, not the real one: the clipboard is a
// text kept in memory (the stand-in has no system clipboard).
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
