/*
 * Gives the SUCCESS interaction result, returned when an interaction was handled.
 */
package com.obrolio.jamiebingo.util;

import net.minecraft.world.InteractionResult;

public final class InteractionResultUtil {
    private InteractionResultUtil() {}

    public static InteractionResult success() {
        return InteractionResult.SUCCESS;
    }
}
