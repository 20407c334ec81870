// Stand-in for the host class net.minecraft.world.SimpleContainer, not the real one: a fixed number of
// item slots, each empty or holding a stack.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        this.items = new ItemStack[Math.max(0, size)];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        int taken = Math.min(count, stack.getCount());
        ItemStack result = stack.copyWithCount(taken);
        stack.shrink(taken);
        if (stack.isEmpty()) items[slot] = ItemStack.EMPTY;
        setChanged();
        return result;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // An out-of-range slot is ignored and null becomes empty here, where vanilla's list
        // throws; vanilla also caps the stack to the slot's limit.
        if (slot < 0 || slot >= items.length) return;
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }
}
