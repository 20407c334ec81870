// Stand-in for the host class net.minecraft.client.gui.screens.Screen, not the real one.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;
    protected Font font;
    private final List<Object> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
        Minecraft current = Minecraft.getInstance();
        if (current != null) this.font = current.font;
    }

    /** The tooltip lines a screen shows for the stack: its name, then what the tooltip event adds. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, net.minecraft.world.item.ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        net.minecraftforge.event.entity.player.ItemTooltipEvent.BUS.post(
                new net.minecraftforge.event.entity.player.ItemTooltipEvent(stack, minecraft == null ? null : minecraft.player, lines));
        return lines;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
        net.minecraftforge.client.event.ScreenEvent.Init.Post.BUS.post(new net.minecraftforge.client.event.ScreenEvent.Init.Post(this, this::addRenderableWidget));
    }

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    protected <T> T addRenderableWidget(T widget) {
        children.add(widget);
        if (widget instanceof AbstractWidget drawn) renderables.add(drawn);
        return widget;
    }

    /** Removes every widget; the focused one, no longer a child, loses focus too. */
    protected void clearWidgets() {
        children.clear();
        renderables.clear();
        setFocused(null);
        dragging = false;
    }

    /** The background under the screen: the in-world dimming gradient, or a plain menu backdrop. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft != null && minecraft.level != null) {
            graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        } else {
            graphics.fill(0, 0, width, height, 0xFF1E1E24);
        }
    }

    /** Draws the widgets, in the order they were added. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(renderables)) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * A click goes to the first widget under the mouse that takes it; that widget gets the focus (and
     * a left click starts a drag). A click on no widget clears the focus.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (Object child : List.copyOf(children)) {
            if (child instanceof AbstractWidget widget && widget.mouseClicked(event, doubleClick)) {
                setFocused(widget);
                if (event.button() == 0) dragging = true;
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(event);
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (focused != null && dragging && event.button() == 0) {
            return focused.mouseDragged(event, dragX, dragY);
        }
        return false;
    }

    /** None of the stand-in widgets scroll. */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Escape closes the screen (when it allows it); other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    private void setFocused(AbstractWidget next) {
        if (focused == next) return;
        if (focused != null) focused.setFocused(false);
        if (next != null) next.setFocused(true);
        focused = next;
    }

    public List<Object> children() {
        return children;
    }
}
