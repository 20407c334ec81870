// Stand-in for the host class net.minecraft.world.flag.FeatureFlagSet, not the real one: the stand-in has
// no experimental features, so a set only names the features it stands for.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private final String name;

    FeatureFlagSet(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
