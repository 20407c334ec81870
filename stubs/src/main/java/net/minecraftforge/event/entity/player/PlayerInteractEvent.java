// Stand-in for the host class net.minecraftforge.event.entity.player.PlayerInteractEvent, not the real one:
// a player's click with one hand, and the result a cancelling listener reports back.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    /** A right click on an entity, at a point relative to the entity. */
    public static final class EntityInteractSpecific extends PlayerInteractEvent {
        public static final CancellableEventBus<EntityInteractSpecific> BUS = EventBus.createCancellable(EntityInteractSpecific.class);

        private final Entity target;
        private final Vec3 localPos;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target, Vec3 localPos) {
            super(player, hand);
            this.target = target;
            this.localPos = localPos;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** A right click with the item in the hand, at nothing in particular. */
    public static final class RightClickItem extends PlayerInteractEvent {
        public static final CancellableEventBus<RightClickItem> BUS = EventBus.createCancellable(RightClickItem.class);

        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }

    /** A right click on a block; the block's use and the held item's use can each be denied. */
    public static final class RightClickBlock extends PlayerInteractEvent {
        public static final CancellableEventBus<RightClickBlock> BUS = EventBus.createCancellable(RightClickBlock.class);

        private final BlockPos pos;
        private Result useBlock = Result.DEFAULT;
        private Result useItem = Result.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos) {
            super(player, hand);
            this.pos = pos;
        }

        public BlockPos getPos() {
            return pos;
        }

        public Result getUseBlock() {
            return useBlock;
        }

        public void setUseBlock(Result useBlock) {
            this.useBlock = useBlock;
        }

        public Result getUseItem() {
            return useItem;
        }

        public void setUseItem(Result useItem) {
            this.useItem = useItem;
        }
    }
}
