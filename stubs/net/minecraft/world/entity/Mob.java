// Stand-in for Minecraft's Mob: a living entity that is removed when it dies.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        // Removed at once; Minecraft waits out a death animation first.
        if (isDeadOrDying()) {
            discard();
        }
    }
}
