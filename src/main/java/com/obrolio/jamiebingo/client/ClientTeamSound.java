/*
 * Plays a server-requested sound at the local player with the given volume and pitch, as a
 * variable-range event; a null or malformed id, or no player, plays nothing.
 */
package com.obrolio.jamiebingo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Plays a sound the server asked for (PacketPlayTeamSound) to the local player. */
public final class ClientTeamSound {
    private ClientTeamSound() {}

    public static void play(String soundId, float volume, float pitch) {
        // tryParse returns null for a malformed id instead of throwing.
        Identifier id = soundId == null ? null : Identifier.tryParse(soundId);
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc == null ? null : mc.player;
        if (id == null || player == null) return;
        player.playSound(SoundEvent.createVariableRangeEvent(id), volume, pitch);
    }
}
