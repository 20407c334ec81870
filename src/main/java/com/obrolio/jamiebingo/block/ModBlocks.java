/*
 * Registers the mod's blocks through a deferred register, which are created only when the mod
 * event bus fires registration; currently one crafting-table-like block.
 */
package com.obrolio.jamiebingo.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
	private ModBlocks() {}

	public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "jamiebingo");

	/**
	 * A hardness of -1 makes the block unbreakable in survival, and the very large resistance
	 * keeps explosions from destroying it.
	 */
	public static final RegistryObject<Block> QUEST_MAKER_WORKBENCH = BLOCKS.register("quest_maker_workbench", () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).setId(BLOCKS.key("quest_maker_workbench")).strength(-1.0F, 3600000.0F)));

	/**
	 * Must be called with the mod bus during setup, or the deferred entries are never added to the
	 * block registry.
	 */
	public static void register(BusGroup modBus) {
		BLOCKS.register(modBus);
	}
}
