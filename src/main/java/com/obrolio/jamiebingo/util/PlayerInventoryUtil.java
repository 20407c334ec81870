package com.obrolio.jamiebingo.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class PlayerInventoryUtil {
    private PlayerInventoryUtil() {}

    public static Inventory getInventory(ServerPlayer player) {
        return player == null ? null : player.getInventory();
    }

    /** Adds the stack to the inventory; false when it did not fit (the caller drops it). */
    public static boolean addItem(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return false;
        return player.getInventory().add(stack);
    }
}
