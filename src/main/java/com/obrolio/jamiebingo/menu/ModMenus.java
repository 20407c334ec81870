package com.obrolio.jamiebingo.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's menu types. An opened menu tells the client only its type, so the Card Swap builder has
 * one type per card size (1..10), "card_swap_builder_<size>", whose client menu has that grid.
 */
public final class ModMenus {
    private ModMenus() {}

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "jamiebingo");

    private static final List<RegistryObject<MenuType<CardSwapBuilderMenu>>> CARD_SWAP_BUILDERS = new ArrayList<>();

    static {
        for (int size = 1; size <= 10; size++) {
            int cardSize = size;
            CARD_SWAP_BUILDERS.add(MENUS.register("card_swap_builder_" + cardSize,
                    () -> new MenuType<>((containerId, inventory) -> CardSwapBuilderMenu.forClient(containerId, inventory, cardSize), FeatureFlags.DEFAULT_FLAGS)));
        }
    }

    /** Must run on the mod bus during mod construction, or no menu type is registered. */
    public static void register(BusGroup modBus) {
        MENUS.register(modBus);
    }

    /** The builder menu type for the card size (clamped to 1..10). */
    public static MenuType<?> cardSwapBuilderType(int cardSize) {
        return CARD_SWAP_BUILDERS.get(Math.max(1, Math.min(10, cardSize)) - 1).get();
    }
}
