// Stand-in for Minecraft's AbstractHurtingProjectile: a projectile that speeds up along its motion each tick.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    private static final double INERTIA = 0.95;
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = getDeltaMovement();
        if (accelerationPower > 0.0 && motion.lengthSqr() > 0.0) {
            // The 0.95 inertia applies in all cases here, whereas Minecraft uses 0.8 in water.
            setDeltaMovement(motion.add(motion.normalize().scale(accelerationPower)).scale(INERTIA));
        }
    }
}
