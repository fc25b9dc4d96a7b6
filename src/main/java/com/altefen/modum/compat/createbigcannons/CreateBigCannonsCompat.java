package com.altefen.modum.compat.createbigcannons;

import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.config.ModumConfig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Create Big Cannons shells, recognised by class name so this mod needs no compile-time
 * dependency on Create Big Cannons.
 */
public final class CreateBigCannonsCompat {
    private static final String CANNON_PROJECTILE_CLASS = "rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile";
    // Shells keep 60% of their speed when turned back.
    private static final double DEFLECTION_DAMPING = 0.6D;

    /**
     * Filled by getCannonProjectileClass and left null when the lookup fails. Both fields are
     * touched only inside that synchronized method.
     */
    private static Class<?> cannonProjectileClass;
    private static boolean resolved;

    // Answered once per entity class, since this is asked for every entity every tick.
    private static final ClassValue<Boolean> IS_CANNON_PROJECTILE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // When the class cannot be resolved, every entity class caches false.
            Class<?> base = getCannonProjectileClass();
            return base != null && base.isAssignableFrom(type);
        }
    };

    private CreateBigCannonsCompat() {
    }

    public static boolean isCannonProjectile(Entity entity) {
        return entity != null && IS_CANNON_PROJECTILE.get(entity.getClass());
    }

    /**
     * 0 for anything but a shell, so the vanilla rules apply; a shell hits like close TNT.
     */
    public static int projectileShieldDamage(Entity entity) {
        if (!isCannonProjectile(entity)) {
            return 0;
        }
        // At least 1, so a config value of 0 or less still lets a shell hit the shield.
        return Math.max(1, ModumConfig.SERVER.tntClose());
    }

    public static double deflectionVelocityMultiplier(Entity entity) {
        return isCannonProjectile(entity) ? DEFLECTION_DAMPING : 1.0D;
    }

    /**
     * Turns a deflected shell to face along its new velocity.
     */
    public static void afterDeflect(Entity entity, Vec3 velocity) {
        // A near-zero velocity (speed below 1.0E-4) has no usable direction, so the rotation is
        // left as is.
        if (!isCannonProjectile(entity) || velocity.lengthSqr() < 1.0E-8D) {
            return;
        }
        double horizontal = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        // atan2(x, z) gives 0 degrees along +z and 90 along +x.
        float yaw = (float) Math.toDegrees(Math.atan2(velocity.x, velocity.z));
        // Velocity (1, 1, 0) gives a horizontal length of 1 and 45 degrees.
        float pitch = (float) Math.toDegrees(Math.atan2(velocity.y, horizontal));
        entity.setYRot(yaw);
        entity.setXRot(pitch);
        // The previous-tick rotations are set too, so the turn is not interpolated from the old
        // heading.
        entity.yRotO = yaw;
        entity.xRotO = pitch;
    }

    /**
     * Null when Create Big Cannons is not loaded or the class cannot be found; looked up once.
     */
    private static synchronized Class<?> getCannonProjectileClass() {
        if (!resolved) {
            // Set before the lookup, so a failed lookup is never retried.
            resolved = true;
            if (ModList.get().isLoaded("createbigcannons")) {
                try {
                    // Passing false loads the class without initialising it.
                    cannonProjectileClass = Class.forName(CANNON_PROJECTILE_CLASS, false, CreateBigCannonsCompat.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError exception) {
                    ShieldGridMod.LOGGER.warn("Create Big Cannons is loaded but {} was not found", CANNON_PROJECTILE_CLASS, exception);
                }
            }
        }
        return cannonProjectileClass;
    }
}
