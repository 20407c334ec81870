// Stand-in for the host class net.minecraft.world.item.EnderEyeItem, not the real one: the stand-in world
// has no stronghold, so a thrown eye has nowhere to fly and the use passes.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EnderEyeItem extends Item {
    public EnderEyeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
