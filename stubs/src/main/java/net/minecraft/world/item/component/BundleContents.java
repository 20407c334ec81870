// Stand-in for the host class net.minecraft.world.item.component.BundleContents, not the real one: the
// stacks inside a bundle.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public Iterable<ItemStack> items() {
        return items;
    }
}
