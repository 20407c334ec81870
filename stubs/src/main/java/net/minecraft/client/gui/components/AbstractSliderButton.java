// Stand-in for the host class net.minecraft.client.gui.components.AbstractSliderButton, not the real one:
// a slider whose value (0 to 1) follows the mouse while it is clicked or dragged.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /**
     * Arrow keys never move the value in this stub, which has no keyPressed, unlike Minecraft's
     * slider, which steps the value with Left and Right while it is focused.
     */
    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    private void setValueFromMouse(double mouseX) {
        // The 8-pixel handle travels between x + 4 and x + width - 4.
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double next) {
        double old = value;
        value = Math.clamp(next, 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        boolean lit = active && (isHovered || isFocused());
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xFF3C3C3C : 0xFF2C2C2C);
        int handleX = x + (int) (value * (width - 8));
        g.fill(handleX, y, handleX + 8, y + height, lit ? 0xFFFFFFFF : 0xFF000000);
        g.fill(handleX + 1, y + 1, handleX + 7, y + height - 1, active ? 0xFF8F8F8F : 0xFF555555);
        Minecraft minecraft = Minecraft.getInstance();
        drawCentredMessage(g, minecraft == null ? null : minecraft.font, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
