// Stand-in for the host class net.minecraft.world.level.gamerules.GameRules, not the real one: only the
// constructor the mod names; the stand-in keeps no rules.
package net.minecraft.world.level.gamerules;

import net.minecraft.world.flag.FeatureFlagSet;

public class GameRules {
    private final FeatureFlagSet enabledFeatures;

    public GameRules(FeatureFlagSet enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }
}
