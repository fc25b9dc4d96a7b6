// Stand-in for Create Big Cannons' AbstractCannonProjectile: a cannon shell, a projectile that moves like the others.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractCannonProjectile extends Projectile {
    protected AbstractCannonProjectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }
}
