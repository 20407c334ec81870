// Stand-in for the host class net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent, not the real one:
// a mod-bus event posted while the client starts, after the registries are filled.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class FMLClientSetupEvent {
    public static EventBus<FMLClientSetupEvent> getBus(BusGroup modBusGroup) {
        return EventBus.create(modBusGroup, FMLClientSetupEvent.class);
    }
}
