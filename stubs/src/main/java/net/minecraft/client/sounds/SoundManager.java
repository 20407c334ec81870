// Stand-in for the host class net.minecraft.client.sounds.SoundManager, not the real one: the client's
// sound player; the stand-in has no audio, only the object the client hands out.
package net.minecraft.client.sounds;

public class SoundManager {
}
