// Stand-in for the host interface net.minecraft.client.resources.sounds.SoundInstance, not the real one:
// a sound to play, by its event, volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public interface SoundInstance {
    SoundEvent getSound();

    float getVolume();

    float getPitch();
}
