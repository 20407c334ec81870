// Stand-in for the host interface net.minecraft.world.clock.ClockManager, not the real one: looks up
// a clock's running state.
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface ClockManager {
    ClockInstance getInstance(Holder<WorldClock> clock);
}
