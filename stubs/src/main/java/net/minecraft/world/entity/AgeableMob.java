// Stand-in for the host class net.minecraft.world.entity.AgeableMob, not the real one: a living entity
// that has young.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends LivingEntity {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }
}
