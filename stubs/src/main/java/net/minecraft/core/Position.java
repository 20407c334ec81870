// Stand-in for the host interface net.minecraft.core.Position, not the real one: a point in the world.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
