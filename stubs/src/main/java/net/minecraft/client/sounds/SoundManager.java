// Stand-in for the host class net.minecraft.client.sounds.SoundManager, not the real one: the client's
// sound player; the stand-in has no audio, only the object the client hands out.
package net.minecraft.client.sounds;

public class SoundManager {
    /** The stand-in has no audio output, so a played sound ends here. */
    public void play(net.minecraft.client.resources.sounds.SoundInstance sound) {
    }
}
