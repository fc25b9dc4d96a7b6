/*
 * Immutable record of one shield hit for the wave renderer. It holds where the hit landed and on
 * which face, the surface normal, the damage, an energy ratio, a wave texture slot and a packed
 * RGB colour. Its age counts from the game time at creation. progress gives a smooth 0..1 fraction
 * and isAlive a whole-tick lifetime check, both measured against DURATION_TICKS.
 */
package com.altefen.modum.client.shield;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class ShieldImpactEffect {
    /**
     * Lifetime in game ticks shared by progress and isAlive; the renderer's quad size and fade
     * both follow the fraction of this span.
     */
    public static final int DURATION_TICKS = 24;

    private final Vec3 position;
    private final Direction face;
    private final Vec3 normal;
    private final long startGameTime;
    private final int damage;
    private final float energyRatio;
    private final int textureIndex;
    private final int effectColor;

    public ShieldImpactEffect(
            Vec3 position,
            Direction face,
            Vec3 normal,
            long startGameTime,
            int damage,
            float energyRatio,
            int textureIndex,
            int effectColor
    ) {
        this.position = position;
        this.face = face;
        this.normal = normal;
        this.startGameTime = startGameTime;
        this.damage = damage;
        this.energyRatio = energyRatio;
        this.textureIndex = textureIndex;
        this.effectColor = effectColor;
    }

    public Vec3 position() {
        return position;
    }

    public Direction face() {
        return face;
    }

    public Vec3 normal() {
        return normal;
    }

    public int damage() {
        return damage;
    }

    public float energyRatio() {
        return energyRatio;
    }

    public int textureIndex() {
        return textureIndex;
    }

    public int effectColor() {
        return effectColor;
    }

    public float progress(float partialTick, long currentGameTime) {
        // The partial tick is added so the animation moves smoothly between ticks, and the result
        // is capped at 1; e.g. 12 whole ticks plus 0.5 gives 12.5/24 ≈ 0.52.
        float age = (currentGameTime - startGameTime) + partialTick;
        return Math.min(1.0F, age / DURATION_TICKS);
    }

    public boolean isAlive(long currentGameTime) {
        // Counts whole ticks only, so an effect started at tick 100 stays alive through tick 123
        // and is dropped at 124.
        return currentGameTime - startGameTime < DURATION_TICKS;
    }
}
