// Stand-in for the host class net.minecraft.world.entity.vehicle.boat.Boat, not the real one: a wooden boat.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends AbstractBoat {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }
}
