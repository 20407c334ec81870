// Stand-in for the host enum net.minecraft.world.entity.Relative, not the real one: the parts of a
// teleport that are relative to where the entity was.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA;

    public static final Set<Relative> ALL = Set.of(values());
    public static final Set<Relative> ROTATION = Set.of(Y_ROT, X_ROT);
    public static final Set<Relative> DELTA = Set.of(DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA);

    @SafeVarargs
    public static Set<Relative> union(Set<Relative>... sets) {
        Set<Relative> all = EnumSet.noneOf(Relative.class);
        for (Set<Relative> set : sets) all.addAll(set);
        return all;
    }
}
