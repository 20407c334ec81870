// Stand-in for the host class net.minecraft.core.particles.SimpleParticleType, not the real one: a
// particle named by its id.
package net.minecraft.core.particles;

public final class SimpleParticleType implements ParticleOptions {
    private final String id;

    public SimpleParticleType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
