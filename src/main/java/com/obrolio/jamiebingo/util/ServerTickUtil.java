package com.obrolio.jamiebingo.util;

import net.minecraft.server.MinecraftServer;

public final class ServerTickUtil {
    private ServerTickUtil() {}

    /** The server's tick count; 0 without a server. */
    public static int getTickCount(MinecraftServer server) {
        return server == null ? 0 : server.getTickCount();
    }
}
