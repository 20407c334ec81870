package com.obrolio.jamiebingo.client;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.DyeColor;

/** The local team's completed slots and the owner colour of each claimed slot, as last synced. */
public final class ClientProgressData {
    private static Set<String> completed = Set.of();
    private static Map<String, Integer> ownerColorIds = Map.of();

    private ClientProgressData() {}

    public static void set(Collection<String> completedSlotIds, Map<String, Integer> slotOwnerColorIds) {
        completed = completedSlotIds == null ? Set.of() : Set.copyOf(completedSlotIds);
        ownerColorIds = slotOwnerColorIds == null ? Map.of() : Map.copyOf(slotOwnerColorIds);
    }

    /** True if the local team completed the slot. */
    public static boolean isCompleted(String slotId) {
        return slotId != null && completed.contains(slotId);
    }

    public static Set<String> getCompleted() {
        return completed;
    }

    /** The colour of the team that claimed the slot first, or null. */
    public static DyeColor getOwnerColor(String slotId) {
        Integer id = slotId == null ? null : ownerColorIds.get(slotId);
        return id == null || id < 0 ? null : DyeColor.byId(id);
    }
}
