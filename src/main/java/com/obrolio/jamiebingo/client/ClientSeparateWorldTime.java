package com.obrolio.jamiebingo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class ClientSeparateWorldTime {
    private ClientSeparateWorldTime() {
    }

    /**
     * Does nothing with no level loaded, or when the offset belongs to a dimension other than the
     * one the client is showing.
     */
    public static void onOffsetChanged(Identifier dimensionId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || dimensionId == null) {
            return;
        }
        if (!minecraft.level.dimension().identifier().equals(dimensionId)) {
            return;
        }

        // Drop the cached per-tick environment attributes so the new time offset applies immediately.
        minecraft.level.environmentAttributes().invalidateTickCache();
    }
}
