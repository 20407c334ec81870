// Stand-in for the host class net.minecraft.world.inventory.Slot, not the real one: one slot of a
// container as a menu shows it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    /** The player put the stack in the slot. */
    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    public void setChanged() {
        container.setChanged();
    }
}
