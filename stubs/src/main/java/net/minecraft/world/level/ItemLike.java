// Stand-in for the host interface net.minecraft.world.level.ItemLike, not the real one.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
