// Stand-in for the host record net.minecraft.client.input.KeyEvent, not the real one: a key press with its
// GLFW key code (Escape = 256, Enter = 257, A..Z = 65..90), scancode and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
