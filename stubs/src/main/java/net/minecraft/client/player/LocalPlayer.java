// Stand-in for the host class net.minecraft.client.player.LocalPlayer, not the real one.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The game mode the server last sent this player. */
    private GameType gameMode = GameType.SURVIVAL;

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    /** A sound played to this player. */
    public record PlayedSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}

    private final java.util.List<PlayedSound> playedSounds = new java.util.ArrayList<>();

    /** The stand-in has no audio: the sound is kept in the list of sounds this player heard. */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (sound != null) playedSounds.add(new PlayedSound(sound, volume, pitch));
    }

    /** The sounds played to this player, oldest first. */
    public java.util.List<PlayedSound> playedSounds() {
        return java.util.List.copyOf(playedSounds);
    }

    /** Shows the message above the hotbar (the GUI's overlay message). */
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc != null) mc.gui.setOverlayMessage(message, false);
    }
}
