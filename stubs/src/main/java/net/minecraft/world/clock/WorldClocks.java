// Stand-in for the host class net.minecraft.world.clock.WorldClocks, not the real one: the vanilla
// clocks (the overworld's day clock).
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

public final class WorldClocks {
    private WorldClocks() {}

    public static final Holder<WorldClock> OVERWORLD = Holder.direct(new WorldClock("minecraft:overworld"));
}
