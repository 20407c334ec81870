// Stand-in for the host class net.minecraftforge.event.level.SleepFinishedTimeEvent, not the real one:
// posted when everyone in a level slept through the night; listeners may change the time it jumps to.
package net.minecraftforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class SleepFinishedTimeEvent {
    public static final EventBus<SleepFinishedTimeEvent> BUS = EventBus.create(SleepFinishedTimeEvent.class);

    private final ServerLevel level;
    private final long minTime;
    private long newTime;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime, long minTime) {
        this.level = level;
        this.newTime = newTime;
        this.minTime = minTime;
    }

    public Level getLevel() {
        return level;
    }

    public long getNewTime() {
        return newTime;
    }

    /** Sets the time the level moves to; refused (false) when it is earlier than the current time. */
    public boolean setTimeAddition(long newTime) {
        if (minTime > newTime) return false;
        this.newTime = newTime;
        return true;
    }
}
