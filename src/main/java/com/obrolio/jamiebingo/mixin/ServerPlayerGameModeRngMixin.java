/*
 * Scopes randomness for a player's item use and item-on-block use. At the head of useItem and
 * useItemOn, it asks CompetitiveRngManager for a RandomSource keyed by the player and an action
 * string, then pushes it onto FairRngContext. At return, it pops that same instance and clears it.
 * The two @Unique fields carry the pushed source from the HEAD injection to the RETURN injection.
 * There is one field per method, so the item path and the block path never share a slot.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.rng.CompetitiveRngManager;
import com.obrolio.jamiebingo.rng.FairRngContext;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public abstract class ServerPlayerGameModeRngMixin {

    @Unique
    private RandomSource jamiebingo$itemActionRandom;

    @Unique
    private RandomSource jamiebingo$blockActionRandom;

    @Inject(method = "useItem", at = @At("HEAD"))
    private void jamiebingo$beginItemAction(
            ServerPlayer player,
            Level level,
            ItemStack stack,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {

        // String.valueOf yields "null" instead of throwing for a null key. A normal key such as
        // minecraft:ender_pearl gives the action string "use_item:minecraft:ender_pearl".
        String itemId = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));

        // The action string separates each kind of item use, so the manager can hand out a source
        // per player and per item.
        jamiebingo$itemActionRandom =
                CompetitiveRngManager.randomFor(
                        player,
                        "use_item:" + itemId
                );

        // Stays pushed for the whole of vanilla useItem. The matching pop is in the RETURN
        // injection below.
        FairRngContext.push(jamiebingo$itemActionRandom);
    }

    @Inject(method = "useItem", at = @At("RETURN"))
    private void jamiebingo$endItemAction(
            ServerPlayer player,
            Level level,
            ItemStack stack,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {

        // Passes the exact instance stored at HEAD, which pairs this pop with that push.
        FairRngContext.pop(jamiebingo$itemActionRandom);

        // Cleared so the field holds no source between calls.
        jamiebingo$itemActionRandom = null;
    }

    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void jamiebingo$beginBlockAction(
            ServerPlayer player,
            Level level,
            ItemStack stack,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<InteractionResult> cir) {

        String itemId = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));

        // The block is read from the level before vanilla handles the click, so the key names the
        // block as it was when clicked, e.g.
        // "use_block:minecraft:bone_meal:minecraft:grass_block".
        String blockId = String.valueOf(BuiltInRegistries.BLOCK.getKey(level.getBlockState(hitResult.getBlockPos()).getBlock()));

        jamiebingo$blockActionRandom =
                CompetitiveRngManager.randomFor(
                        player,
                        "use_block:" + itemId + ":" + blockId
                );

        FairRngContext.push(jamiebingo$blockActionRandom);
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void jamiebingo$endBlockAction(
            ServerPlayer player,
            Level level,
            ItemStack stack,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<InteractionResult> cir) {

        // Pops the block-action source pushed at HEAD of useItemOn, then clears the field,
        // mirroring the item path.
        FairRngContext.pop(jamiebingo$blockActionRandom);

        jamiebingo$blockActionRandom = null;
    }
}
