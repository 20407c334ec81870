// Stand-in for the host class net.minecraft.world.entity.TamableAnimal, not the real one: a living entity
// that may have been tamed.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends LivingEntity {
    private boolean tame;

    protected TamableAnimal(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    private LivingEntity owner;

    /** The player tames this animal: it is tame and they own it. */
    public void tame(net.minecraft.world.entity.player.Player player) {
        tame = true;
        owner = player;
    }

    public LivingEntity getOwner() {
        return owner;
    }

}
