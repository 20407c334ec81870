// Stand-in for the host class net.minecraft.world.entity.decoration.Cushion, not the real one: a seat
// entity a player sits on.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cushion extends Entity {
    public Cushion(EntityType<? extends Cushion> type, Level level) {
        super(type, level);
    }
}
