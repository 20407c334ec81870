// Stand-in for the host class net.minecraft.world.level.block.Blocks, not the real one: the vanilla
// blocks the mod names, registered in the block registry.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", 0.0F, 0.0F);
    public static final Block STONE = register("stone", 1.5F, 6.0F);
    public static final Block DIRT = register("dirt", 0.5F, 0.5F);
    public static final Block GRASS_BLOCK = register("grass_block", 0.6F, 0.6F);
    public static final Block BEDROCK = register("bedrock", -1.0F, 3600000.0F);
    public static final Block CRAFTING_TABLE = register("crafting_table", 2.5F, 2.5F);

    public static Block register(String name, float destroyTime, float explosionResistance) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return BuiltInRegistries.BLOCK.register(key.identifier(), new Block(BlockBehaviour.Properties.of().setId(key).strength(destroyTime, explosionResistance)));
    }
}
