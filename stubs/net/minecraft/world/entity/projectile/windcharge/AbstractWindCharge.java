// Stand-in for Minecraft's AbstractWindCharge: a hurting projectile that does not accelerate.
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractWindCharge extends AbstractHurtingProjectile {
    protected AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level) {
        super(type, level);
        this.accelerationPower = 0.0;
    }

    protected AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level, Entity owner, double x, double y, double z) {
        super(type, x, y, z, level);
        this.accelerationPower = 0.0;
        setOwner(owner);
    }

    protected AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, double x, double y, double z, Vec3 movement, Level level) {
        super(type, x, y, z, level);
        this.accelerationPower = 0.0;
        setDeltaMovement(movement);
    }
}
