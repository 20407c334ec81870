/*
 * Generates a setter that writes the player's private enchantmentSeed field directly, so other
 * code can assign that seed.
 */
package com.obrolio.jamiebingo.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets the player's private enchantment-table seed field. */
@Mixin(Player.class)
public interface PlayerEnchantmentSeedAccessor {
    @Accessor("enchantmentSeed")
    void jamiebingo$setEnchantmentSeed(int seed);
}
