// Stand-in for the host class net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, not the
// real one: a menu's screen. Its imageWidth x imageHeight panel is centred, the menu's slots show their
// items at the slots' places on it, and a click on a slot picks up or puts down a stack (Shift: quick-moves it).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    /** The widgets, the items in the slots, the title and the stack on the cursor. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (Slot slot : menu.slots) graphics.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
        graphics.text(font, title.getString(), leftPos + 8, topPos + 6, 0xFF404040, false);
        graphics.item(menu.getCarried(), mouseX - 8, mouseY - 8);
    }

    /**
     * A click goes to a widget under the mouse, else to the slot under it as a pick-up click; with Shift
     * held it quick-moves the slot's stack, again while the slot keeps the item moved, as the host does.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        for (Slot slot : menu.slots) {
            double x = event.x() - leftPos - slot.x, y = event.y() - topPos - slot.y;
            if (x >= 0 && x < 16 && y >= 0 && y < 16) {
                if ((event.buttonInfo().modifiers() & 1) == 0) {
                    menu.clicked(slot.index, event.button(), minecraft.player);
                    return true;
                }
                ItemStack moved = menu.quickMoveStack(minecraft.player, slot.index);
                while (!moved.isEmpty() && ItemStack.isSameItemSameComponents(slot.getItem(), moved)) moved = menu.quickMoveStack(minecraft.player, slot.index);
                return true;
            }
        }
        return false;
    }

    /** Closing the screen closes the menu on the server too, as the host's close message does. */
    @Override
    public void onClose() {
        ServerPlayer owner = minecraft.getSingleplayerServer() == null ? null
                : minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());
        if (owner != null && owner.containerMenu == menu) owner.closeContainer();
        super.onClose();
    }
}
