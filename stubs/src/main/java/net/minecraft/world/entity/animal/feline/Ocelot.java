// Stand-in for the host class net.minecraft.world.entity.animal.feline.Ocelot, not the real one: a plain
// living entity.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Ocelot extends LivingEntity {
    public Ocelot(EntityType<? extends Ocelot> type, Level level) {
        super(type, level);
    }
}
