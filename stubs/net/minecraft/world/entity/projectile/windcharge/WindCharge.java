// Stand-in for Minecraft's WindCharge: the player's wind charge.
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WindCharge extends AbstractWindCharge {
    public WindCharge(EntityType<? extends AbstractWindCharge> type, Level level) {
        super(type, level);
    }
}
