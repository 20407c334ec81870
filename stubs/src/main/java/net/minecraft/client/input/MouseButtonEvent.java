// Stand-in for the host record net.minecraft.client.input.MouseButtonEvent, not the real one: a mouse
// button event at a point in GUI coordinates.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
