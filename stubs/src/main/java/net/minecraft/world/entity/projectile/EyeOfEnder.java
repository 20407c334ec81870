// Stand-in for the host class net.minecraft.world.entity.projectile.EyeOfEnder, not the real one: a thrown
// eye with its target and whether it survives (rolled from the eye's random). It does not fly.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EyeOfEnder extends Entity {
    private Vec3 target;
    private boolean surviveAfterDeath;

    public EyeOfEnder(EntityType<? extends EyeOfEnder> type, Level level) {
        super(type, level);
    }

    public void signalTo(Vec3 target) {
        this.target = target;
        // One in five eyes breaks.
        this.surviveAfterDeath = getRandom().nextInt(5) > 0;
    }
}
