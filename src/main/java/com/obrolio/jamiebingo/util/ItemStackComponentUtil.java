package com.obrolio.jamiebingo.util;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ItemStackComponentUtil {
    private ItemStackComponentUtil() {}

    /** Whether the stack carries the component; false for null. */
    public static boolean has(ItemStack stack, DataComponentType<?> type) {
        return stack != null && stack.has(type);
    }

    /** Sets the component on the stack; a null stack is ignored. */
    public static <T> void set(ItemStack stack, DataComponentType<T> type, T value) {
        if (stack != null) stack.set(type, value);
    }

    /** Gives the stack the custom name shown instead of the item's own. */
    public static void setHoverName(ItemStack stack, Component name) {
        set(stack, DataComponents.CUSTOM_NAME, name);
    }

    /** Edits the stack's custom data tag in place (an empty result removes the component). */
    public static void updateCustomData(ItemStack stack, Consumer<CompoundTag> updater) {
        if (stack == null || updater == null) return;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, updater);
    }

    /** A copy of the stack's custom data tag; null when the stack has none. */
    public static CompoundTag getCustomDataTag(ItemStack stack) {
        CustomData data = stack == null ? null : stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag();
    }
}
