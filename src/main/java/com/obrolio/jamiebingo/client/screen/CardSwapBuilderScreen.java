package com.obrolio.jamiebingo.client.screen;

import com.obrolio.jamiebingo.menu.CardSwapBuilderMenu;
import com.obrolio.jamiebingo.menu.ModMenus;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

/** The Card Swap builder: the menu's card grid and the player inventory on a plain panel. */
public class CardSwapBuilderScreen extends AbstractContainerScreen<CardSwapBuilderMenu> {

    public CardSwapBuilderScreen(CardSwapBuilderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = menu.getImageWidth();
        this.imageHeight = menu.getImageHeight();
    }

    /** This screen for every builder menu type (card sizes 1..10). */
    @SuppressWarnings("unchecked")
    public static void registerScreens() {
        for (int size = 1; size <= 10; size++) {
            MenuScreens.register((MenuType<CardSwapBuilderMenu>) ModMenus.cardSwapBuilderType(size), CardSwapBuilderScreen::new);
        }
    }

    /** A grey panel with a darker square under each slot. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        for (Slot slot : menu.slots) {
            graphics.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, 0xFF8B8B8B);
        }
    }
}
