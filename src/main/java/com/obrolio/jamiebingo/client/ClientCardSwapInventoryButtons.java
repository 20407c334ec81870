package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.client.screen.CardSwapQuestCatalogueScreen;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.PacketOpenCardSwapChest;
import com.obrolio.jamiebingo.util.ButtonUtil;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ScreenEvent;

/** The buttons the Card Swap prep chat names, on the inventory screen while prep runs. */
public final class ClientCardSwapInventoryButtons {

    private ClientCardSwapInventoryButtons() {}

    /**
     * Left of the inventory: the map button asks the server for the builder, the book button (when
     * the game has quests) opens the quest catalogue, which returns to the inventory.
     */
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen inventory) || !ClientGameState.cardSwapPrepActive) return;
        int x = inventory.getGuiLeft() - 22;
        int y = inventory.getGuiTop();
        event.addListener(iconButton(x, y, "minecraft:filled_map", "Card Swap Builder",
                button -> NetworkHandler.sendToServer(new PacketOpenCardSwapChest())));
        if (ClientGameState.cardSwapQuestsEnabled) event.addListener(iconButton(x, y + 22, "minecraft:book", "Quest Catalogue",
                button -> ClientMinecraftUtil.setScreen(ClientMinecraftUtil.getMinecraft(), new CardSwapQuestCatalogueScreen(inventory))));
    }

    /** A 20x20 button that shows the item instead of its name. */
    private static Button iconButton(int x, int y, String itemId, String name, Consumer<Button> onPress) {
        ItemStack icon = ItemLookupUtil.stack(itemId);
        return new Button(ButtonUtil.builder(ComponentUtil.literal(name), onPress).pos(x, y).size(20, 20)) {
            @Override
            protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                graphics.fill(getX(), getY(), getX() + width, getY() + height, isHovered ? 0xFFFFFFFF : 0xFF000000);
                graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF6F6F6F);
                graphics.item(icon, getX() + 2, getY() + 2);
            }
        };
    }
}
