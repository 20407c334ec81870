package com.obrolio.jamiebingo.util;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class InventoryUtil {
    private InventoryUtil() {}

    /** The main inventory slots (hotbar included, armour and off hand not); empty for null. */
    public static List<ItemStack> getNonEquipmentItems(Inventory inventory) {
        return inventory == null ? List.of() : inventory.getNonEquipmentItems();
    }
}
