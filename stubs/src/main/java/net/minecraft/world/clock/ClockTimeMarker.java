// Stand-in for the host record net.minecraft.world.clock.ClockTimeMarker, not the real one: a named time of a
// clock (such as noon), repeating every period ticks when the period is positive.
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

public record ClockTimeMarker(Holder<WorldClock> clock, int ticks, int periodTicks) {
    /** The first time at or after the current one that shows this marker. */
    public long resolveTimeToMoveTo(long currentTime) {
        if (periodTicks <= 0) return ticks;
        long time = currentTime - Math.floorMod(currentTime, (long) periodTicks) + ticks;
        return time < currentTime ? time + periodTicks : time;
    }
}
