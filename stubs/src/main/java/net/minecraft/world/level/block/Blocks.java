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
    public static final Block STRAW_BED = register("straw_bed", 0.2F, 0.2F);
    public static final Block WHITE_BED = register("white_bed", 0.2F, 0.2F);
    public static final Block LADDER = register("ladder", 0.4F, 0.4F);
    public static final Block CAKE = register("cake", 0.5F, 0.5F);
    public static final Block VAULT = register("vault", 50.0F, 50.0F);
    public static final Block OBSIDIAN = register("obsidian", 50.0F, 1200.0F);
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", 50.0F, 1200.0F);
    public static final NetherPortalBlock NETHER_PORTAL = register("nether_portal", NetherPortalBlock::new, -1.0F, 0.0F);
    public static final EndPortalFrameBlock END_PORTAL_FRAME = register("end_portal_frame", EndPortalFrameBlock::new, -1.0F, 3600000.0F);
    public static final EndPortalBlock END_PORTAL = register("end_portal", EndPortalBlock::new, -1.0F, 3600000.0F);
    public static final Block SMOOTH_STONE = register("smooth_stone", 2.0F, 6.0F);
    public static final Block TINTED_GLASS = register("tinted_glass", 0.3F, 0.3F);
    public static final Block SEA_LANTERN = register("sea_lantern", 0.3F, 0.3F);
    /**
     * The game gives chiseled quartz blocks and quartz pillars 0.8 for both values, not 2.0 and
     * 6.0.
     */
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", 2.0F, 6.0F);
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", 2.0F, 6.0F);
    public static final Block SMOOTH_QUARTZ_SLAB = register("smooth_quartz_slab", 2.0F, 6.0F);
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", 2.0F, 6.0F);
    /**
     * The game's oxidized cut copper has a destroy time of 3.0, not 2.0.
     */
    public static final Block OXIDIZED_CUT_COPPER = register("oxidized_cut_copper", 2.0F, 6.0F);
    /**
     * The game gives deepslate tiles and polished deepslate a destroy time of 3.5, not 2.0.
     */
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", 2.0F, 6.0F);
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", 2.0F, 6.0F);
    /**
     * The game's light blue stained glass has 0.3 for both values, not 2.0 and 6.0.
     */
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", 2.0F, 6.0F);
    public static final Block WHITE_CONCRETE = register("white_concrete", 1.8F, 1.8F);
    public static final Block ORANGE_CONCRETE = register("orange_concrete", 1.8F, 1.8F);
    public static final Block MAGENTA_CONCRETE = register("magenta_concrete", 1.8F, 1.8F);
    public static final Block LIGHT_BLUE_CONCRETE = register("light_blue_concrete", 1.8F, 1.8F);
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", 1.8F, 1.8F);
    public static final Block LIME_CONCRETE = register("lime_concrete", 1.8F, 1.8F);
    public static final Block PINK_CONCRETE = register("pink_concrete", 1.8F, 1.8F);
    public static final Block GRAY_CONCRETE = register("gray_concrete", 1.8F, 1.8F);
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", 1.8F, 1.8F);
    public static final Block CYAN_CONCRETE = register("cyan_concrete", 1.8F, 1.8F);
    public static final Block PURPLE_CONCRETE = register("purple_concrete", 1.8F, 1.8F);
    public static final Block BLUE_CONCRETE = register("blue_concrete", 1.8F, 1.8F);
    public static final Block BROWN_CONCRETE = register("brown_concrete", 1.8F, 1.8F);
    public static final Block GREEN_CONCRETE = register("green_concrete", 1.8F, 1.8F);
    public static final Block RED_CONCRETE = register("red_concrete", 1.8F, 1.8F);
    public static final Block BLACK_CONCRETE = register("black_concrete", 1.8F, 1.8F);

    /**
     * Only destroy time and explosion resistance are set here; the game's blocks also carry sound,
     * map colour, tool needs and other settings, none of which this stub keeps.
     */
    public static <B extends Block> B register(String name, java.util.function.Function<BlockBehaviour.Properties, B> factory, float destroyTime, float explosionResistance) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return BuiltInRegistries.BLOCK.register(key.identifier(), factory.apply(BlockBehaviour.Properties.of().setId(key).strength(destroyTime, explosionResistance)));
    }

    public static Block register(String name, float destroyTime, float explosionResistance) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return BuiltInRegistries.BLOCK.register(key.identifier(), new Block(BlockBehaviour.Properties.of().setId(key).strength(destroyTime, explosionResistance)));
    }
}
