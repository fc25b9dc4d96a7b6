/*
 * A fading, drifting particle for the radar jam effect, built by its Provider with one sprite
 * picked from the set. It moves without gravity or collision and slows each tick. Its alpha falls
 * linearly with age.
 */
package com.altefen.modum.client.shield;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * The radar jam burst: drifts with the velocity it is given, slowing, and fades out.
 */
public class ShieldRadarJamParticle extends TextureSheetParticle {

    protected ShieldRadarJamParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        // Sets the velocity exactly, since the base constructor with speeds adds its own random
        // spread.
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        // Velocity is scaled by 0.9 each tick, so after 10 ticks about 35% of the speed remains.
        this.friction = 0.9F;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        // Each particle lives 16 to 25 ticks.
        this.lifetime = 16 + this.random.nextInt(10);
        this.quadSize *= 0.8F;
        pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // For example, a lifetime of 20 at age 5 gives alpha 0.75.
        this.alpha = 1.0F - (float) this.age / this.lifetime;
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Translucent, so the falling alpha is visible.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new ShieldRadarJamParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites);
        }
    }
}
