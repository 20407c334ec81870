package com.obrolio.jamiebingo.util;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.food.FoodProperties;

/** The item data components the mod reads, under the names it uses. */
public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<FoodProperties> FOOD = net.minecraft.core.component.DataComponents.FOOD;
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = net.minecraft.core.component.DataComponents.CUSTOM_NAME;
}
