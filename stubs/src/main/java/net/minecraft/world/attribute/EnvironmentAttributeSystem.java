// Stand-in for the host class net.minecraft.world.attribute.EnvironmentAttributeSystem, not the real
// one: a level's per-tick cache of environment values (such as the sky light from the time of day).
package net.minecraft.world.attribute;

public class EnvironmentAttributeSystem {
    private int invalidations;

    /** Drops the values cached for this tick, so they are worked out afresh. */
    public void invalidateTickCache() {
        invalidations++;
    }

    /** How often the cache was dropped. */
    public int invalidations() {
        return invalidations;
    }
}
