// Stand-in for the host interface net.minecraft.network.chat.ComponentContents, not the real one.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
