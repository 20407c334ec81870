// Stand-in for the host class net.minecraft.client.gui.screens.MenuScreens, not the real one: the client
// screen registered for each menu type, opened when the server opens a menu of that type for the local
// player. One process plays both sides, so the screen shows the server's menu itself.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /** On the player's client, if it is the local one: the screen registered for the menu's type, on the menu. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void open(ServerPlayer player, AbstractContainerMenu menu, Component title) {
        Minecraft minecraft = Minecraft.getInstance();
        ScreenConstructor factory = SCREENS.get(menu.getType());
        if (factory == null || minecraft == null || minecraft.player == null || !minecraft.player.getUUID().equals(player.getUUID())) return;
        minecraft.execute(() -> minecraft.setScreen(factory.create(menu, minecraft.player.getInventory(), title)));
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
