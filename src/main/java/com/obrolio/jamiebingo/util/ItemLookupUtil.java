package com.obrolio.jamiebingo.util;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Item registry lookups by "namespace:path" id.
 */
public final class ItemLookupUtil {
    private ItemLookupUtil() {}

    /** The registered item, or null for an unknown or malformed id. */
    public static Item item(String id) {
        Identifier parsed = Identifier.tryParse(id);
        return parsed == null ? null : BuiltInRegistries.ITEM.getValue(parsed);
    }

    /** A one-item stack, or the empty stack for an unknown id; never null. */
    public static ItemStack stack(String id) {
        Item item = item(id);
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    public static String id(Item item) {
        Identifier id = item == null ? null : BuiltInRegistries.ITEM.getKey(item);
        return id == null ? "minecraft:air" : id.toString();
    }
}
