// Stand-in for the host class net.minecraft.world.clock.WorldClock, not the real one: a named clock
// (such as the overworld day clock).
package net.minecraft.world.clock;

public record WorldClock(String name) {
}
