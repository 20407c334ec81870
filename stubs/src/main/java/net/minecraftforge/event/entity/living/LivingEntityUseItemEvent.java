// Stand-in for the host class net.minecraftforge.event.entity.living.LivingEntityUseItemEvent, not the real
// one: a living entity uses an item over time (eating, drinking...).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item) {
        super(entity);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    /** The use finished (the food was eaten); result is what the hand holds afterwards. */
    public static final class Finish extends LivingEntityUseItemEvent {
        public static final EventBus<Finish> BUS = EventBus.create(Finish.class);

        private ItemStack result;

        public Finish(LivingEntity entity, ItemStack item, ItemStack result) {
            super(entity, item);
            this.result = result;
        }

    }
}
