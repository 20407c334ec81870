package com.obrolio.jamiebingo.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;

/** The mod's key mappings, registered on the mod bus when the client starts. */
public final class ClientKeybinds {
    /** Shows or hides the full-screen card; also closes the unique history screen. B by default. */
    public static final KeyMapping TOGGLE_FULLSCREEN_CARD = new KeyMapping(
            "key.jamiebingo.toggle_fullscreen_card", 66, KeyMapping.Category.INVENTORY);

    private ClientKeybinds() {}

    public static void register(BusGroup modBus) {
        RegisterKeyMappingsEvent.getBus(modBus).addListener(ClientKeybinds::onRegisterKeyMappings);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_FULLSCREEN_CARD);
    }
}
