/*
 * Reports to the quest tracker when a server player takes the result of a cartography table. It
 * passes true when the table's second input slot holds a blank map and false when it holds paper.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.quest.Update263Quests;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Detects maps taken from the cartography table result slot. */
@Mixin(targets = "net.minecraft.world.inventory.CartographyTableMenu$5")
public abstract class CartographyResultMixin {
    @Inject(method = "onTake", at = @At("HEAD"))
    private void jamiebingo$tookMap(Player player, ItemStack stack, CallbackInfo ci) {
        // Only server-side players with a cartography table menu open count; anything else returns
        // before the quest tracker is reached.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(player.containerMenu instanceof CartographyTableMenu menu)) return;
        // Read at HEAD, before onTake's own body runs; an ingredient other than a map or paper
        // reports nothing.
        ItemStack ingredient = menu.container.getItem(1);
        if (ingredient.is(Items.MAP)) Update263Quests.cartography(serverPlayer, true);
        else if (ingredient.is(Items.PAPER)) Update263Quests.cartography(serverPlayer, false);
    }
}
