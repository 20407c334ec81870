// Stand-in for the host class net.minecraftforge.event.level.BlockEvent, not the real one: events about a
// block at a position in a level.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class BlockEvent {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player is about to break a block; listeners may change the experience it drops. */
    public static final class BreakEvent extends BlockEvent {
        public static final CancellableEventBus<BreakEvent> BUS = EventBus.createCancellable(BreakEvent.class);

        private final Player player;
        private int expToDrop;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player, int expToDrop) {
            super(level, pos, state);
            this.player = player;
            this.expToDrop = expToDrop;
        }

        public Player getPlayer() {
            return player;
        }

        public int getExpToDrop() {
            return expToDrop;
        }

        public void setExpToDrop(int expToDrop) {
            this.expToDrop = expToDrop;
        }
    }

    /** An entity placed a block; a listener may cancel it, which undoes the placement. */
    public static final class EntityPlaceEvent extends BlockEvent {
        public static final CancellableEventBus<EntityPlaceEvent> BUS = EventBus.createCancellable(EntityPlaceEvent.class);

        private final BlockState placedAgainst;
        private final net.minecraft.world.entity.Entity entity;

        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placed, BlockState placedAgainst, net.minecraft.world.entity.Entity entity) {
            super(level, pos, placed);
            this.placedAgainst = placedAgainst;
            this.entity = entity;
        }

        public net.minecraft.world.entity.Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }

    }
}
