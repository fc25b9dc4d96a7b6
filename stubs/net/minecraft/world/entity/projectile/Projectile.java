// Stand-in for Minecraft's Projectile: an entity with an owner that can be shot in a direction.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
    @Nullable
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner;
    }

    @Nullable
    public Entity getOwner() {
        return owner;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize();
        Vec3 movement = new Vec3(
                direction.x + random.nextGaussian() * 0.0075 * inaccuracy,
                direction.y + random.nextGaussian() * 0.0075 * inaccuracy,
                direction.z + random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(movement);
        double horizontal = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
        setYRot((float) Math.toDegrees(Math.atan2(movement.x, movement.z)));
        setXRot((float) Math.toDegrees(Math.atan2(movement.y, horizontal)));
        yRotO = getYRot();
        xRotO = getXRot();
    }
}
