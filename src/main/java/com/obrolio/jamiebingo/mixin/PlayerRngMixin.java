/*
 * Replaces the nextInt call inside onEnchantmentPerformed with a draw from the player's fair
 * source under the "enchanting:next_seed" key. When no fair source is returned, it falls back to
 * the random the call was originally made on.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.rng.CompetitiveRngManager;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Draws vanilla enchanting's next seed from the player's fair RNG when one is available. */
@Mixin(Player.class)
public abstract class PlayerRngMixin {
    @Redirect(method = "onEnchantmentPerformed", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/RandomSource;nextInt()I"))
    private int jamiebingo$equalizeNextEnchantmentSeed(RandomSource original) {
        RandomSource fair = CompetitiveRngManager.randomFor((Player)(Object)this, "enchanting:next_seed");
        return fair == null ? original.nextInt() : fair.nextInt();
    }
}
