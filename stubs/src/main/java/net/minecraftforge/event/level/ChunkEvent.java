// Stand-in for the host class net.minecraftforge.event.level.ChunkEvent, not the real one: the
// stand-in levels have no chunks, so nothing posts these.
package net.minecraftforge.event.level;

import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class ChunkEvent {
    private ChunkEvent() {}

    public static final class Load extends ChunkEvent {
        public static final EventBus<Load> BUS = EventBus.create(Load.class);
    }
}
