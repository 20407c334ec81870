// Stand-in for the host class net.minecraft.world.item.BoneMealItem, not the real one: no block of the
// stand-in grows, so bone meal is never used up and the use passes.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (applyBonemeal(context.getItemInHand(), context.getLevel(), context.getClickedPos())) return InteractionResult.SUCCESS;
        return growWaterPlant(context.getItemInHand(), context.getLevel(), context.getClickedPos(), context.getClickedFace())
                ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /** Grows the block at the position; the stand-in has no growable block. */
    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos) {
        return false;
    }

    /** Grows sea grass and coral in water; the stand-in has no water. */
    public static boolean growWaterPlant(ItemStack stack, Level level, BlockPos pos, Direction face) {
        return false;
    }
}
