// Stand-in for the host class net.minecraft.world.item.Items, not the real one: the vanilla items the mod
// and its shipped goal lists name, registered in the item registry.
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

    public static Item register(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return BuiltInRegistries.ITEM.register(key.identifier(), new Item(new Item.Properties().setId(key)));
    }
}
