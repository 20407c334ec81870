// Stand-in for the host class net.minecraft.client.gui.components.ChatComponent, not the real one: the
// lines shown in chat, in order.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    /** A line the client adds itself (not from a server). */
    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }
}
