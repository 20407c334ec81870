// Stand-in for the host class net.minecraft.world.inventory.AbstractContainerMenu, not the real one: an
// open menu's id, slots and the stack on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();

    private final MenuType<?> menuType;
    private net.minecraft.world.item.ItemStack carried = net.minecraft.world.item.ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this(null, containerId);
    }

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The registered kind of this menu; null for menus the stand-in builds without one. */
    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** Called when a container of this menu changed. */
    public void slotsChanged(Container container) {
    }

    /** The player's 27 main slots in three rows from (left, top), and the hotbar 58 below. */
    protected void addStandardInventorySlots(net.minecraft.world.entity.player.Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, left + col * 18, top + 58));
        }
    }

    /**
     * Moves the stack into the slots from start (inclusive) to end (exclusive), backwards when
     * reverse: first onto matching stacks, then into empty slots that accept it. The stack shrinks by
     * what moved; true when anything moved.
     */
    protected boolean moveItemStackTo(net.minecraft.world.item.ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
                Slot slot = slots.get(reverse ? end - 1 - i : start + i);
                net.minecraft.world.item.ItemStack here = slot.getItem();
                if (pass == 0 && !here.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(here, stack)) {
                    int room = here.getMaxStackSize() - here.getCount();
                    if (room <= 0) continue;
                    int count = Math.min(room, stack.getCount());
                    here.grow(count);
                    stack.shrink(count);
                    slot.setChanged();
                    moved = true;
                } else if (pass == 1 && here.isEmpty() && slot.mayPlace(stack)) {
                    int count = Math.min(stack.getCount(), stack.getMaxStackSize());
                    slot.setByPlayer(stack.copyWithCount(count));
                    stack.shrink(count);
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Called each server tick while the menu is open; the stand-in has no client copy of the menu to update. */
    public void broadcastChanges() {
    }

    /** The stack on the cursor. */
    public net.minecraft.world.item.ItemStack getCarried() {
        return carried;
    }

    /**
     * A pick-up click on the slot (button 0 left, 1 right): with nothing on the cursor the slot's
     * stack (half of it for a right click) is taken; else the cursor's stack (one item for a right
     * click) goes onto an empty or matching slot that takes it, or is swapped with a different one.
     */
    public void clicked(int slotId, int button, net.minecraft.world.entity.player.Player player) {
        Slot slot = slots.get(slotId);
        net.minecraft.world.item.ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (here.isEmpty()) return;
            carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
            slot.onTake(player, carried);
        } else if (slot.mayPlace(carried)) {
            if (here.isEmpty() || net.minecraft.world.item.ItemStack.isSameItemSameComponents(here, carried)) {
                int count = Math.min(button == 0 ? carried.getCount() : 1, carried.getMaxStackSize() - here.getCount());
                if (count <= 0) return;
                if (here.isEmpty()) {
                    slot.setByPlayer(carried.copyWithCount(count));
                } else {
                    here.grow(count);
                    slot.setChanged();
                }
                carried.shrink(count);
            } else {
                slot.setByPlayer(carried);
                carried = here;
            }
        }
    }

    /** The player closed the menu: the stack on the cursor goes back into their inventory. */
    public void removed(net.minecraft.world.entity.player.Player player) {
        if (!carried.isEmpty()) player.getInventory().add(carried);
        carried = net.minecraft.world.item.ItemStack.EMPTY;
    }

    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    /** Shift-click on the slot; the stand-in's own menus move nothing. */
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
