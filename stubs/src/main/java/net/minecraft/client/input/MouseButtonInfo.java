// Stand-in for the host record net.minecraft.client.input.MouseButtonInfo, not the real one: which mouse
// button (GLFW numbering: 0 left, 1 right, 2 middle) and the modifier keys held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
