// Stand-in for the host class net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, not the real one.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;

public final class FMLJavaModLoadingContext {
    private final String modId;
    private final BusGroup modBusGroup;

    public FMLJavaModLoadingContext(String modId, BusGroup modBusGroup) {
        this.modId = modId;
        this.modBusGroup = modBusGroup;
    }

    public String modId() {
        return modId;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }
}
