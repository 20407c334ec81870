/*
 * Replaces a level's default clock time with SeparateDimensionManager.adjustedClockTime whenever
 * that result is non-null. A null result leaves vanilla to compute the time as usual.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.world.SeparateDimensionManager;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Uses the separate world's adjusted clock time when one applies to this level. */
@Mixin(Level.class)
public abstract class LevelSeparateTimeMixin {
    @Inject(method = "getDefaultClockTime", at = @At("HEAD"), cancellable = true)
    private void jamiebingo$useSeparateWorldTime(CallbackInfoReturnable<Long> cir) {
        Long adjusted = SeparateDimensionManager.adjustedClockTime((Level) (Object) this);
        if (adjusted != null) cir.setReturnValue(adjusted);
    }
}
