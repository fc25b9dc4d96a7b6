// Stand-in for Minecraft's ClientLevel: the client's mirror of a level, keeping a ticking list of particles made by the registered providers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Particle> particles = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super.addParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
        Particle particle = ParticleEngine.createParticle(options, this, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            particles.add(particle);
        }
    }

    /** Stand-in: the live particles made through the registered providers (the recorded calls are in the field particles). */
    public List<Particle> activeParticles() {
        return particles;
    }

    /** Stand-in: one tick of every particle; dead ones are dropped. */
    public void tickParticles() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }
}
