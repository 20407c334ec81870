// Stand-in for the host class net.minecraft.world.entity.projectile.arrow.AbstractArrow, not the real one:
// a projectile that remembers the weapon that fired it.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private final ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level, ItemStack firedFromWeapon) {
        super(type, level);
        this.firedFromWeapon = firedFromWeapon;
    }

    @Override
    public ItemStack getWeaponItem() {
        return firedFromWeapon;
    }
}
