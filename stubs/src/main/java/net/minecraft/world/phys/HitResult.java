// Stand-in for the host class net.minecraft.world.phys.HitResult, not the real one: what a ray or a
// projectile hit.
package net.minecraft.world.phys;

public abstract class HitResult {
}
