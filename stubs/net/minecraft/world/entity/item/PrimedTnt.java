// Stand-in for Minecraft's PrimedTnt: counts down its fuse, then removes itself and explodes (power 4).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class PrimedTnt extends Entity {
    private static final int DEFAULT_FUSE_TIME = 80;
    private static final float EXPLOSION_POWER = 4.0F;

    @Nullable
    private LivingEntity owner;
    private int fuse = DEFAULT_FUSE_TIME;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, @Nullable LivingEntity owner) {
        this(EntityType.TNT, level);
        setPos(x, y, z);
        setOldPosAndRot();
        this.owner = owner;
    }

    @Override
    public void tick() {
        // This tick applies no gravity or movement before the fuse counts down, unlike Minecraft's
        // primed TNT.
        super.tick();
        int remaining = getFuse() - 1;
        setFuse(remaining);
        if (remaining <= 0) {
            discard();
            if (!level().isClientSide()) {
                explode();
            }
        }
    }

    protected void explode() {
        level().explode(this, getX(), getY(0.0625), getZ(), EXPLOSION_POWER, Level.ExplosionInteraction.TNT);
    }

    @Nullable
    public LivingEntity getOwner() {
        return owner;
    }

    public int getFuse() {
        return fuse;
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }
}
