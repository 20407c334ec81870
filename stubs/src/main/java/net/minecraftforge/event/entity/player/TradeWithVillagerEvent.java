// Stand-in for the host class net.minecraftforge.event.entity.player.TradeWithVillagerEvent, not the real
// one: a player completed a trade with a villager or wandering trader.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TradeWithVillagerEvent extends PlayerEvent {
    public static final EventBus<TradeWithVillagerEvent> BUS = EventBus.create(TradeWithVillagerEvent.class);

    private final AbstractVillager villager;

    public TradeWithVillagerEvent(Player player, AbstractVillager villager) {
        super(player);
        this.villager = villager;
    }

    public AbstractVillager getAbstractVillager() {
        return villager;
    }
}
