// Stand-in for the host class net.minecraft.world.entity.item.ItemEntity, not the real one: an item stack
// lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public static final EntityType<ItemEntity> TYPE = EntityType.register("minecraft:item", net.minecraft.world.entity.MobCategory.MISC);

    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(TYPE, level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() {
        return item;
    }

    /** The entity that threw the item, or null. */
    private Entity thrower;

    public void setThrower(Entity thrower) {
        this.thrower = thrower;
    }

    public Entity getOwner() {
        return thrower;
    }
}
