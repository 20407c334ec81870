// Stand-in for the host class net.minecraft.world.item.Items, not the real one: the vanilla items the mod
// names in its code and its shipped goal lists, registered in the item registry.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item DIRT = register("dirt");
    public static final Item CRAFTING_TABLE = register("crafting_table");
    public static final Item ABANDONED_CAMP_MAP = register("abandoned_camp_map");
    public static final Item MAP = register("map");
    public static final Item PAPER = register("paper");

    static {
        // These names get no field, so code reaches them only by id through the item registry.
        for (String name : new String[] {
            "amethyst_shard", "ancient_debris", "anvil", "apple", "arrow", "baked_potato", "barrel", "beacon",
            "black_banner", "blaze_powder", "blaze_rod", "blue_ice", "bone", "book", "bookshelf", "bow", "bread",
            "breeze_rod", "brewing_stand", "bucket", "bundle", "cake", "calibrated_sculk_sensor", "campfire",
            "cartography_table", "chainmail_chestplate", "chest", "chorus_fruit", "clay_ball", "clock", "coal",
            "cobblestone", "compass", "composter", "conduit", "cooked_beef", "cooked_cod", "cooked_porkchop",
            "copper_ingot", "creeper_head", "crimson_fungus", "crossbow", "crying_obsidian", "diamond",
            "diamond_axe", "diamond_block", "diamond_boots", "diamond_chestplate", "diamond_helmet",
            "diamond_leggings", "diamond_pickaxe", "diamond_shovel", "diamond_sword", "disc_fragment_5",
            "dragon_breath", "dragon_egg", "dragon_head", "dropper", "echo_shard", "elytra", "emerald",
            "emerald_block", "enchanted_golden_apple", "enchanting_table", "end_rod", "end_stone", "ender_chest",
            "ender_eye", "ender_pearl", "experience_bottle", "feather", "fermented_spider_eye", "filled_map",
            "fishing_rod", "flint", "flint_and_steel", "furnace", "ghast_tear", "glass", "glowstone_dust",
            "goat_horn", "gold_block", "gold_ingot", "gold_nugget", "golden_apple", "golden_carrot", "gravel",
            "heart_of_the_sea", "heavy_core", "honey_bottle", "honeycomb", "hopper", "iron_axe", "iron_bars",
            "iron_boots", "iron_chestplate", "iron_helmet", "iron_hoe", "iron_ingot", "iron_leggings",
            "iron_pickaxe", "iron_shovel", "iron_sword", "item_frame", "jukebox", "ladder", "lantern",
            "lapis_lazuli", "lead", "leather_boots", "leather_chestplate", "leather_helmet", "leather_leggings",
            "light_blue_wool", "lightning_rod", "lodestone", "mace", "magma_cream", "minecart",
            "music_disc_otherside", "music_disc_pigstep", "name_tag", "nautilus_shell", "nether_star", "nether_wart",
            "netherite_axe", "netherite_block", "netherite_boots", "netherite_chestplate", "netherite_helmet",
            "netherite_hoe", "netherite_ingot", "netherite_leggings", "netherite_pickaxe", "netherite_scrap",
            "netherite_shovel", "netherite_sword", "netherite_upgrade_smithing_template", "oak_boat", "oak_log",
            "oak_planks", "oak_sapling", "observer", "obsidian", "ominous_bottle", "ominous_trial_key", "painting",
            "phantom_membrane", "piglin_head", "piston", "popped_chorus_fruit", "potion", "powered_rail",
            "prismarine_crystals", "prismarine_shard", "purpur_block", "quartz", "rabbit_foot", "rail",
            "recovery_compass", "red_tulip", "red_wool", "redstone", "respawn_anchor", "rotten_flesh", "saddle",
            "sand", "sculk_catalyst", "sculk_shrieker", "shears", "shield", "shulker_box", "shulker_shell",
            "silence_armor_trim_smithing_template", "skeleton_skull", "slime_ball", "smithing_table", "sniffer_egg",
            "snowball", "sponge", "spyglass", "stick", "sticky_piston", "stone_axe", "stone_hoe", "stone_pickaxe",
            "stone_shovel", "stone_sword", "straw_bed", "string", "sugar_cane", "sunflower", "tinted_glass", "tnt",
            "torch", "totem_of_undying", "trial_key", "trident", "turtle_scute", "water_bucket", "wheat",
            "wheat_seeds", "white_bed", "white_wool", "wind_charge", "wither_skeleton_skull", "wooden_pickaxe",
            "writable_book", "zombie_head"
        }) {
            register(name);
        }
    }

    public static Item register(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        // Each entry, even a tool, block or eye of ender, is a plain Item that stacks to 64 and
        // has no block or special use, unlike the host, whose items have their own classes and
        // properties.
        return BuiltInRegistries.ITEM.register(key.identifier(), new Item(new Item.Properties().setId(key)));
    }
}
