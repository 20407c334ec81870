package com.obrolio.jamiebingo.util;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class DamageSourceUtil {
    private DamageSourceUtil() {}

    /** The entity responsible for the damage (the shooter of a projectile); null for none. */
    public static Entity getEntity(DamageSource source) {
        return source == null ? null : source.getEntity();
    }

    /** The entity that dealt the damage directly (the projectile itself); null for none. */
    public static Entity getDirectEntity(DamageSource source) {
        return source == null ? null : source.getDirectEntity();
    }
}
