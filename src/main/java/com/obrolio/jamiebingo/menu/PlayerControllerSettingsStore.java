package com.obrolio.jamiebingo.menu;

import com.obrolio.jamiebingo.util.EntityUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Per player, the controller settings they edited in the lobby and have not applied yet. */
public final class PlayerControllerSettingsStore {
    private static final Map<UUID, CompoundTag> EDITED = new ConcurrentHashMap<>();

    private PlayerControllerSettingsStore() {}

    /** Forgets the player's edited settings, so the next view starts from the server's data. */
    public static void clear(ServerPlayer player) {
        if (player != null) EDITED.remove(EntityUtil.getUUID(player));
    }
}
