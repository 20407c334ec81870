// Stand-in for the host interface net.minecraft.core.particles.ParticleOptions, not the real one.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
