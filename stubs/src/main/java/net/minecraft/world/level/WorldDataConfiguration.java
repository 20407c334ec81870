// Stand-in for the host class net.minecraft.world.level.WorldDataConfiguration, not the real one: the
// stand-in has no data packs, so there is only the default configuration.
package net.minecraft.world.level;

public final class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();

    private WorldDataConfiguration() {}
}
