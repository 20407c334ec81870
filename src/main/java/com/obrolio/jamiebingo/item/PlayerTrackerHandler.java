package com.obrolio.jamiebingo.item;

import com.obrolio.jamiebingo.util.ItemStackComponentUtil;
import com.obrolio.jamiebingo.util.NbtUtil;

import net.minecraft.world.item.ItemStack;

/**
 * The player tracker: a stack marked in its custom data as tracking players. Trackers cannot go
 * into the Card Swap builder.
 */
public final class PlayerTrackerHandler {
    /** Custom data flag marking a stack as a player tracker. */
    public static final String TRACKER_MARKER = "JamieBingoPlayerTracker";

    private PlayerTrackerHandler() {}

    public static boolean isPlayerTracker(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        return NbtUtil.getBoolean(ItemStackComponentUtil.getCustomDataTag(stack), TRACKER_MARKER, false);
    }
}
