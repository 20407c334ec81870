package com.obrolio.jamiebingo.util;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;

public final class SoundManagerUtil {
    private SoundManagerUtil() {}

    /** Plays the sound on the client's sound manager; anything else (or null) plays nothing. */
    public static void play(Object soundManager, SoundInstance sound) {
        if (soundManager instanceof SoundManager manager && sound != null) {
            manager.play(sound);
        }
    }
}
