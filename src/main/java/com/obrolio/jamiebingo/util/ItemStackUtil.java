/*
 * Helpers around item stacks that take null where the stack's own methods would throw.
 */
package com.obrolio.jamiebingo.util;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemStackUtil {
    private ItemStackUtil() {}

    /**
     * Returns the shared ItemStack.EMPTY instance, so every caller gets the same object.
     */
    public static ItemStack empty() {
        return ItemStack.EMPTY;
    }

    /** Null counts as empty. */
    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    /**
     * Null for a null stack, so callers must check before using the item.
     */
    public static Item getItem(ItemStack stack) {
        return stack == null ? null : stack.getItem();
    }
}
