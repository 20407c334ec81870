package com.obrolio.jamiebingo.client;

import java.util.Map;

import net.minecraft.world.item.DyeColor;

/** The owner colour of each card slot in an online match, as the match service last reported it. */
public final class ClientSlotOwnership {
    private static volatile Map<String, DyeColor> owners = Map.of();

    private ClientSlotOwnership() {}

    /** Replaces every owner with these. */
    public static void setAll(Map<String, DyeColor> slotOwners) {
        owners = slotOwners == null ? Map.of() : Map.copyOf(slotOwners);
    }

    public static void clear() {
        owners = Map.of();
    }
}
