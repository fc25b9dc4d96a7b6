// Stand-in for Minecraft's ThrownEgg: a thrown egg.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownEgg extends ThrowableItemProjectile {
    public ThrownEgg(EntityType<? extends ThrownEgg> type, Level level) {
        super(type, level);
    }

    public ThrownEgg(Level level, double x, double y, double z) {
        super(EntityType.EGG, x, y, z, level);
    }
}
