/*
 * While a player interacts with an entity, replaces that entity's own random field with a fair
 * source keyed by the player and the entity type. The same source is pushed onto FairRngContext,
 * so the level's getRandom returns it too. The head injection saves the original source in a
 * per-entity field before swapping. The return injection pops the source, restores the original
 * and clears both fields. When no fair source is returned, neither step touches the entity.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.rng.CompetitiveRngManager;
import com.obrolio.jamiebingo.rng.FairRngContext;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Swaps in a fair per-player random source while a player interacts with an entity. */
@Mixin(Entity.class)
public abstract class EntityInteractionRngMixin {
    @Shadow @Mutable @Final protected RandomSource random;

    @Unique private RandomSource jamiebingo$originalInteractionRandom;
    @Unique private RandomSource jamiebingo$fairInteractionRandom;

    @Inject(method = "interact", at = @At("HEAD"))
    private void jamiebingo$beginInteraction(Player player, InteractionHand hand,
                                             Vec3 location, CallbackInfoReturnable<InteractionResult> ci) {
        Entity self = (Entity) (Object) this;
        // String.valueOf turns a missing registry key into the text "null" instead of throwing.
        String entityTypeId = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(self.getType()));
        jamiebingo$fairInteractionRandom = CompetitiveRngManager.randomFor(player,
                "interact_entity:" + entityTypeId);
        if (jamiebingo$fairInteractionRandom != null) {
            jamiebingo$originalInteractionRandom = random;
            random = jamiebingo$fairInteractionRandom;
            FairRngContext.push(jamiebingo$fairInteractionRandom);
        }
    }

    @Inject(method = "interact", at = @At("RETURN"))
    private void jamiebingo$endInteraction(Player player, InteractionHand hand,
                                           Vec3 location, CallbackInfoReturnable<InteractionResult> ci) {
        // Tested against the field set at head, so the restore runs only when a swap took place.
        if (jamiebingo$fairInteractionRandom != null) {
            FairRngContext.pop(jamiebingo$fairInteractionRandom);
            random = jamiebingo$originalInteractionRandom;
            jamiebingo$originalInteractionRandom = null;
            jamiebingo$fairInteractionRandom = null;
        }
    }
}
