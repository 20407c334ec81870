// Stand-in for the host enum net.minecraft.sounds.SoundSource, not the real one: the sound categories the mod names.
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}
