// Stand-in for the host class net.minecraft.world.level.block.Block, not the real one.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This stub finds the item by the block's id in the item registry; the game maps each block to its
 * item in a block-to-item table instead.
 */
public class Block implements ItemLike {
    private final ResourceKey<Block> id;
    private final BlockBehaviour.Properties properties;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        if (properties.id() == null) throw new NullPointerException("Block id not set");
        this.id = properties.id();
        this.properties = properties;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Sets the state defaultBlockState gives (a block with properties sets their defaults). */
    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public BlockBehaviour.Properties properties() {
        return properties;
    }

    @Override
    public Item asItem() {
        Item item = BuiltInRegistries.ITEM.getValue(id.identifier());
        return item == null ? net.minecraft.world.item.Items.AIR : item;
    }

    @Override
    public String toString() {
        return "Block{" + id.identifier() + "}";
    }
}
