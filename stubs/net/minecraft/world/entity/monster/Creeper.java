// Stand-in for Minecraft's Creeper: a plain mob that can be powered (charged).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * This creeper never swells or explodes, unlike Minecraft's.
 */
public class Creeper extends PathfinderMob {
    private boolean powered;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public boolean isPowered() {
        return powered;
    }

    // Stand-in setter (the game charges a creeper when lightning strikes it).
    public void setPowered(boolean powered) {
        this.powered = powered;
    }
}
