// Stand-in for Minecraft's ParticleType: a registered kind of particle.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleType<T extends ParticleOptions> {
    /**
     * The flag is ignored here; the game's particle type stores it.
     */
    public ParticleType(boolean overrideLimiter) {
    }

    @Override
    public String toString() {
        return "ParticleType[" + BuiltInRegistries.PARTICLE_TYPE.getKey(this) + "]";
    }
}
