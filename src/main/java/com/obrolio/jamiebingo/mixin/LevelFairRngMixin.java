package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.rng.FairRngContext;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a fair player action is active, the level's random is the action-local generator;
 * otherwise the world generator is used.
 */
@Mixin(Level.class)
public abstract class LevelFairRngMixin {
    /**
     * Every level's getRandom returns the pushed generator while an action is active, not only the
     * acting level's. Null falls through to vanilla.
     */
    @Inject(method = "getRandom", at = @At("HEAD"), cancellable = true)
    private void jamiebingo$useActionRandom(CallbackInfoReturnable<RandomSource> ci) {
        RandomSource fair = FairRngContext.current();
        if (fair != null) ci.setReturnValue(fair);
    }
}
