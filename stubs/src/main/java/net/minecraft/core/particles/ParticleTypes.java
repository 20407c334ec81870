// Stand-in for the host class net.minecraft.core.particles.ParticleTypes, not the real one: the
// particles the mod names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType END_ROD = new SimpleParticleType("minecraft:end_rod");
}
