// Stand-in for the host class net.minecraft.client.gui.components.AbstractWidget, not the real one: a
// rectangle with a message that draws itself onto a GuiGraphicsExtractor and takes left clicks, drags,
// keys and typed characters.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Draws the widget if it is visible; the mouse position decides whether it is hovered. */
    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        extractWidgetRenderState(g, mouseX, mouseY, partialTick);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (active && visible && event.button() == 0 && isMouseOver(event.x(), event.y())) {
            // No click sound plays before onClick in this stub, unlike Minecraft's widget, which
            // plays its down sound first.
            onClick(event, doubleClick);
            return true;
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            onRelease(event);
            return true;
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() == 0) {
            onDrag(event, dragX, dragY);
            return true;
        }
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    protected void onRelease(MouseButtonEvent event) {
    }

    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** The message drawn centred in the widget; one too wide for it starts at the left and is cut off. */
    protected void drawCentredMessage(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, int argb) {
        if (font == null || message == null) return;
        String text = message.getString();
        int textY = y + (height - 8) / 2;
        g.enableScissor(x + 2, y, x + width - 2, y + height);
        if (font.width(text) > width - 4) {
            g.text(font, text, x + 2, textY, argb, true);
        } else {
            g.centeredText(font, text, x + width / 2, textY, argb);
        }
        g.disableScissor();
    }
}
