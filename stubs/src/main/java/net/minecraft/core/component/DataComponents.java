// Stand-in for the host class net.minecraft.core.component.DataComponents, not the real one.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    private DataComponents() {}

    /**
     * Each type here is only a named object and is never registered, while the host registers
     * every component type in its registry.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>("minecraft:item_name");
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = new DataComponentType<>("minecraft:food");
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<net.minecraft.world.item.component.BundleContents> BUNDLE_CONTENTS = new DataComponentType<>("minecraft:bundle_contents");
}
