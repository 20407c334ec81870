// Stand-in for the host class net.minecraft.world.entity.decoration.ArmorStand, not the real one: a
// stand that can be a marker and be made invulnerable.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean invulnerable;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    @Override
    public void load(ValueInput input) {
        super.load(input);
        marker = input.getBooleanOr("Marker", false);
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

}
