// Stand-in for the host class net.minecraftforge.event.entity.ProjectileImpactEvent, not the real one: a
// projectile hits something; a listener may cancel the impact.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ProjectileImpactEvent {
    public static final CancellableEventBus<ProjectileImpactEvent> BUS = EventBus.createCancellable(ProjectileImpactEvent.class);

    private final Projectile projectile;
    private final HitResult ray;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        this.projectile = projectile;
        this.ray = ray;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    public HitResult getRayTraceResult() {
        return ray;
    }
}
