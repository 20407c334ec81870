/*
 * Seeds each thrown eye of ender's own random from a per-player action seed just before the eye is
 * aimed. The thrower is kept in a thread-local from the head to the return of use, because the
 * signalTo redirect receives only the eye and its target.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.rng.CompetitiveRngManager;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.item.EnderEyeItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Seeds thrown eyes of ender from the thrower's fair RNG. */
@Mixin(EnderEyeItem.class)
public abstract class EnderEyeItemMixin {
    private static final ThreadLocal<Player> JAMIEBINGO_EYE_THROWER = new ThreadLocal<>();

    @Inject(method = "use", at = @At("HEAD"))
    private void jamiebingo$rememberThrower(Level level, Player player, InteractionHand hand,
                                            CallbackInfoReturnable<?> ci) {
        JAMIEBINGO_EYE_THROWER.set(player);
    }

    @Inject(method = "use", at = @At("RETURN"))
    private void jamiebingo$clearThrower(Level level, Player player, InteractionHand hand,
                                         CallbackInfoReturnable<?> ci) {
        JAMIEBINGO_EYE_THROWER.remove();
    }

    @Redirect(method = "use", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/projectile/EyeOfEnder;signalTo(Lnet/minecraft/world/phys/Vec3;)V"))
    private void jamiebingo$equalizeEyeSurvival(EyeOfEnder eye, Vec3 target) {
        // Long.MIN_VALUE is passed as the fallback and then tested as a sentinel: when it comes
        // back, the eye keeps its vanilla random untouched.
        long seed = CompetitiveRngManager.nextActionSeed(JAMIEBINGO_EYE_THROWER.get(),
                "ender_eye:survival", Long.MIN_VALUE);
        if (seed != Long.MIN_VALUE) eye.getRandom().setSeed(seed);
        // Seeding first means the draws signalTo makes on the eye's random follow the player's
        // seed.
        eye.signalTo(target);
    }
}
