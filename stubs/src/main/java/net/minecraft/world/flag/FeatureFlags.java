// Stand-in for the host class net.minecraft.world.flag.FeatureFlags, not the real one.
package net.minecraft.world.flag;

public final class FeatureFlags {
    private FeatureFlags() {}

    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet("vanilla");
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;
}
