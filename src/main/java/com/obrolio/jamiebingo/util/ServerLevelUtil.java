package com.obrolio.jamiebingo.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerLevelUtil {
    private ServerLevelUtil() {}

    /** The overworld, or null without a server. */
    public static ServerLevel getOverworld(MinecraftServer server) {
        return server == null ? null : server.overworld();
    }

    /** The overworld when there is one, else the first loaded level, else null. */
    public static ServerLevel getAnyLevel(MinecraftServer server) {
        if (server == null) return null;
        ServerLevel overworld = server.overworld();
        if (overworld != null) return overworld;
        for (ServerLevel level : server.getAllLevels()) {
            if (level != null) return level;
        }
        return null;
    }
}
