// Stand-in for the host interface net.minecraft.world.clock.ClockInstance, not the real one: the
// running state of one clock.
package net.minecraft.world.clock;

public interface ClockInstance {
    long totalTicks();

    float partialTick();

    float rate();

    boolean isPaused();
}
