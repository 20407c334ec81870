// Stand-in for the host class net.minecraftforge.client.event.RegisterKeyMappingsEvent, not the real one:
// a mod-bus event posted while the client starts; each registered key mapping is added to the options.
package net.minecraftforge.client.event;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterKeyMappingsEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public static EventBus<RegisterKeyMappingsEvent> getBus(BusGroup modBusGroup) {
        return EventBus.create(modBusGroup, RegisterKeyMappingsEvent.class);
    }

    public void register(KeyMapping key) {
        KeyMapping[] mappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        mappings[mappings.length - 1] = key;
        options.keyMappings = mappings;
    }
}
