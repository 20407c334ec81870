package com.obrolio.jamiebingo.util;

import net.minecraft.resources.Identifier;

public final class IdUtil {
    private IdUtil() {}

    /** Parses "namespace:path"; a bare path gets the minecraft namespace. Throws on invalid ids. */
    public static Identifier id(String id) {
        return Identifier.parse(id);
    }
}
