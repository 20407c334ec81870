package com.obrolio.jamiebingo.power;

import com.obrolio.jamiebingo.client.OnlineMatchClient;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.SavedDataUtil;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Power slot mode: one card slot at a time is the power slot, whose completion spins a buff or
 * debuff. This form holds only the take-over of the state an online match shares.
 */
public final class PowerSlotManager {
    private PowerSlotManager() {}

    /**
     * Takes over the power slot the online match service reported: the slot, its name, the time
     * left and whether it is claimed. An inactive snapshot leaves no power slot.
     */
    public static void applyOnlineSharedState(MinecraftServer server, UUID playerId, String playerName, OnlineMatchClient.PowerSlotSnapshot snapshot) {
        if (server == null || snapshot == null) return;
        BingoGameData data = BingoGameData.get(server);
        boolean active = snapshot.active() && snapshot.slotId() != null && !snapshot.slotId().isBlank();
        data.powerResumeSlotId = active ? snapshot.slotId() : "";
        data.powerResumeDisplayName = active && snapshot.displayName() != null ? snapshot.displayName() : "";
        data.powerResumeRemainingSeconds = active ? snapshot.remainingSeconds() : -1;
        data.powerResumeClaimed = active && snapshot.claimed();
        SavedDataUtil.markDirty(data);
    }
}
