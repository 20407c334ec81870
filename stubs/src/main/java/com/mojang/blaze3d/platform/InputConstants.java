// Stand-in for the host class com.mojang.blaze3d.platform.InputConstants, not the real one: keys as
// GLFW key codes.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;

public final class InputConstants {
    private InputConstants() {
    }

    /** The key a key event names. */
    public static Key getKey(KeyEvent event) {
        // The scancode is ignored here, whereas the library switches to a scancode key when the
        // key code is -1.
        return Type.KEYSYM.getOrCreate(event.key());
    }

    public enum Type {
        KEYSYM;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key other && other.type == type && other.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
