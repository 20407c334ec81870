/*
 * Gives each bone meal use a fair random source chosen by the player and the clicked block, and
 * makes both growth paths draw from it. At the head of useOn, the source is looked up under a key
 * built from the block's registry id. It is then stored in a thread-local and pushed onto
 * FairRngContext. At return it is popped and the thread-local is cleared. In between, the redirect
 * in applyBonemeal and growWaterPlant returns the stored source instead of the level random.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.rng.CompetitiveRngManager;
import com.obrolio.jamiebingo.rng.FairRngContext;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Per-block fair RNG for bone meal use. */
@Mixin(BoneMealItem.class)
public abstract class BoneMealItemMixin {
    /**
     * Holds the source only for one useOn call on the current thread, because the static redirect
     * below has no instance to carry it.
     */
    private static final ThreadLocal<RandomSource> JAMIEBINGO_FAIR_RANDOM = new ThreadLocal<>();

    @Inject(method = "useOn", at = @At("HEAD"))
    private void jamiebingo$beginBonemealRoll(UseOnContext context,
                                              CallbackInfoReturnable<?> ci) {
        Block block = context.getLevel().getBlockState(context.getClickedPos()).getBlock();
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        // A block without a registry key gets the key "bonemeal:unknown", so all such blocks share
        // one source.
        RandomSource fair = CompetitiveRngManager.randomFor(context.getPlayer(),
                "bonemeal:" + (id == null ? "unknown" : id.toString()));
        if (fair == null) {
            // Clearing here keeps a source left over from an earlier call on this thread from
            // reaching the redirect when no fair source applies.
            JAMIEBINGO_FAIR_RANDOM.remove();
        } else {
            JAMIEBINGO_FAIR_RANDOM.set(fair);
            FairRngContext.push(fair);
        }
    }

    @Inject(method = "useOn", at = @At("RETURN"))
    private void jamiebingo$endBonemealRoll(UseOnContext context,
                                            CallbackInfoReturnable<?> ci) {
        RandomSource fair = JAMIEBINGO_FAIR_RANDOM.get();
        FairRngContext.pop(fair);
        JAMIEBINGO_FAIR_RANDOM.remove();
    }

    // While a fair roll is active, both bone meal paths draw from it instead of the level random.
    @Redirect(method = {"applyBonemeal", "growWaterPlant"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getRandom()Lnet/minecraft/util/RandomSource;"))
    private static RandomSource jamiebingo$useFairBonemealRandom(Level level) {
        RandomSource fair = JAMIEBINGO_FAIR_RANDOM.get();
        return fair == null ? level.getRandom() : fair;
    }
}
