package com.obrolio.jamiebingo;

import com.obrolio.jamiebingo.block.ModBlocks;
import com.obrolio.jamiebingo.network.NetworkHandler;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The mod's entry point: registers the blocks, the items and the network channel while the mod is
 * constructed.
 */
@Mod(JamieBingo.MOD_ID)
public final class JamieBingo {
    public static final String MOD_ID = "jamiebingo";

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    public JamieBingo(FMLJavaModLoadingContext context) {
        BusGroup modBus = context.getModBusGroup();
        ModBlocks.register(modBus);
        ITEMS.register(modBus);
        NetworkHandler.register();
    }
}
