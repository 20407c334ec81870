package com.obrolio.jamiebingo.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ComponentUtil {
    private ComponentUtil() {}

    /** A plain text component; null text gives an empty one. */
    public static MutableComponent literal(String text) {
        return Component.literal(text == null ? "" : text);
    }
}
