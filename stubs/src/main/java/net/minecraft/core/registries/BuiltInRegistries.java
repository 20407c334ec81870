// Stand-in for the host class net.minecraft.core.registries.BuiltInRegistries, not the real one.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    /** The timelines (a data registry in the host; the stand-in ships none). */
    public static final Registry<net.minecraft.world.timeline.Timeline> TIMELINE = new MappedRegistry<>(Registries.TIMELINE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU);

    /** The built-in registry under the key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(net.minecraft.resources.ResourceKey<? extends Registry<? extends T>> key) {
        for (Registry<?> registry : java.util.List.of(BLOCK, ITEM, ENTITY_TYPE, TIMELINE)) {
            if (registry.key() == key) return (Registry<T>) registry;
        }
        return null;
    }
}
