// Stand-in for Minecraft's DamageSources: factory for the damage sources a level hands out.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;

public class DamageSources {
    private final DamageSource magic = new DamageSource("magic");

    public DamageSource magic() {
        return magic;
    }

    public DamageSource explosion(Explosion explosion) {
        return explosion(explosion.getDirectSourceEntity(), explosion.getIndirectSourceEntity());
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return new DamageSource(causing != null && direct != null ? "explosion.player" : "explosion", direct, causing);
    }
}
