// Stand-in for the host class net.minecraftforge.event.entity.player.PlayerXpEvent, not the real one:
// changes to a player's experience.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class PlayerXpEvent extends PlayerEvent {
    protected PlayerXpEvent(Player player) {
        super(player);
    }

    /** The player's level is about to change by levels (negative when levels are spent). */
    public static final class LevelChange extends PlayerXpEvent {
        public static final CancellableEventBus<LevelChange> BUS = EventBus.createCancellable(LevelChange.class);

        private final int levels;

        public LevelChange(Player player, int levels) {
            super(player);
            this.levels = levels;
        }

        public int getLevels() {
            return levels;
        }
    }
}
