// Stand-in for the host class net.minecraftforge.client.event.ClientChatEvent, not the real one: a line the
// local player typed in chat, posted before it is sent; a listener may cancel the send.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ClientChatEvent {
    public static final CancellableEventBus<ClientChatEvent> BUS = EventBus.createCancellable(ClientChatEvent.class);

    private final String message;

    public ClientChatEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
