/*
 * Reports a sleep to the quest tracker after startSleeping returns, passing the bed position.
 * getReturnValueZ reads the method's boolean result, so failed attempts are skipped, as are all
 * entities other than server players.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.quest.Update263Quests;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports successful sleeps of server players to the quest tracker. */
@Mixin(LivingEntity.class)
public abstract class QuestSleepMixin {
    @Inject(method = "startSleeping", at = @At("RETURN"))
    private void jamiebingo$slept(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() && (Object) this instanceof ServerPlayer player) {
            Update263Quests.slept(player, pos);
        }
    }
}
