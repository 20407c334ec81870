package com.obrolio.jamiebingo.util;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class ItemStackComponentUtil {
    private ItemStackComponentUtil() {}

    /** Whether the stack carries the component; false for null. */
    public static boolean has(ItemStack stack, DataComponentType<?> type) {
        return stack != null && stack.has(type);
    }
}
