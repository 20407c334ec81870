// Stand-in for the host class net.minecraft.world.entity.npc.villager.AbstractVillager, not the real one:
// a plain living entity (no trades are simulated).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends LivingEntity {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }
}
