/*
 * Holds one floating damage number above a block. At construction it fixes an anchor 0.85 blocks
 * above the block centre and a random sideways drift. Fade and position are then derived only from
 * elapsed game time plus the partial tick, so callers query isAlive, getAlpha and
 * getRenderPosition each frame with the current time.
 */
package com.altefen.modum.client.shield;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ShieldDamageIndicator {
    private static final int LIFETIME_TICKS = 28;
    private static final float RISE_SPEED = 0.028F;

    private final Vec3 anchor;
    private final int damage;
    private final long spawnTime;
    private final float driftX;
    private final float driftZ;

    public ShieldDamageIndicator(BlockPos pos, int damage, long spawnTime) {
        this.anchor = Vec3.atCenterOf(pos).add(0.0D, 0.85D, 0.0D);
        this.damage = damage;
        this.spawnTime = spawnTime;
        // Each drift component is uniform in [-0.15, 0.15). It is scaled by 0.02 per tick of age,
        // so over the 28-tick life the number moves at most about 0.084 blocks sideways.
        this.driftX = (float) (Math.random() * 0.3D - 0.15D);
        this.driftZ = (float) (Math.random() * 0.3D - 0.15D);
    }

    public int getDamage() {
        return damage;
    }

    public boolean isAlive(long gameTime) {
        return gameTime - spawnTime < LIFETIME_TICKS;
    }

    public float getAlpha(long gameTime, float partialTick) {
        float age = (gameTime - spawnTime) + partialTick;
        float progress = age / LIFETIME_TICKS;

        // It fades in over the first 15% of its life, then out linearly; e.g. at age 14 of 28,
        // progress 0.5 gives 1 - 0.35/0.85 ≈ 0.59.
        if (progress < 0.15F) {
            return Mth.clamp(progress / 0.15F, 0.0F, 1.0F);
        }

        return Mth.clamp(1.0F - (progress - 0.15F) / 0.85F, 0.0F, 1.0F);
    }

    public Vec3 getRenderPosition(long gameTime, float partialTick) {
        float age = (gameTime - spawnTime) + partialTick;
        return anchor.add(driftX * age * 0.02F, age * RISE_SPEED, driftZ * age * 0.02F);
    }
}
