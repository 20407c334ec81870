// Stand-in for the host record net.minecraft.client.input.CharacterEvent, not the real one: one typed
// character (a Unicode code point) and the modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
