// Stand-in for the host class net.minecraftforge.event.entity.player.ItemTooltipEvent, not the real one: the
// lines of an item's tooltip while the client builds it; listeners may add lines.
package net.minecraftforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ItemTooltipEvent extends PlayerEvent {
    public static final EventBus<ItemTooltipEvent> BUS = EventBus.create(ItemTooltipEvent.class);

    private final ItemStack itemStack;
    private final List<Component> toolTip;

    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> toolTip) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The tooltip's lines, first the item's name; changes show in the tooltip. */
    public List<Component> getToolTip() {
        return toolTip;
    }
}
