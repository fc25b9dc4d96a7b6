// Stand-in for Minecraft's Explosion: centre, radius, sources, blocks to blow; damages and pushes entities.
package net.minecraft.world.level;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    // Stand-in: the entities that were hit, after the Detonate event filtered them.
    public final List<Entity> hitEntities = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
            double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource == null ? level.damageSources().explosion(this) : damageSource;
        this.damageCalculator = damageCalculator == null ? new ExplosionDamageCalculator() : damageCalculator;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public LivingEntity getIndirectSourceEntity() {
        return getIndirectSourceEntityInternal(source);
    }

    private static LivingEntity getIndirectSourceEntityInternal(Entity source) {
        if (source instanceof PrimedTnt tnt) {
            return tnt.getOwner() instanceof LivingEntity owner ? owner : null;
        }
        if (source instanceof LivingEntity living) {
            return living;
        }
        if (source instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != BlockInteraction.KEEP;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    // Collects blocks in the sphere and entities within twice the radius, lets Detonate listeners
    // filter both, then hurts and pushes the remaining entities (knockback through ExplosionKnockbackEvent).
    public void explode() {
        Vec3 center = center();
        if (interactsWithBlocks()) {
            // Takes every non-air block whose centre lies within the radius, where Minecraft casts
            // rays from the centre and lets block blast resistance stop them.
            int r = (int) Math.ceil(radius);
            BlockPos origin = BlockPos.containing(center);
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos pos = origin.offset(dx, dy, dz);
                        BlockState state = level.getBlockState(pos);
                        if (!state.isAir() && Vec3.atCenterOf(pos).distanceTo(center) <= radius
                                && damageCalculator.shouldBlockExplode(this, level, pos, state, radius)) {
                            toBlow.add(pos);
                        }
                    }
                }
            }
            // Sable's part: sub-level blocks whose world position is in the sphere, by their plot position.
            for (BlockPos pos : ServerSubLevelContainer.blocksInSphere(level, center, radius)) {
                if (damageCalculator.shouldBlockExplode(this, level, pos, level.getBlockState(pos), radius)) {
                    toBlow.add(pos);
                }
            }
        }
        double reach = radius * 2.0D;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        List<Entity> entities = new ArrayList<>(level.getEntities((Entity) null, box,
                e -> e.position().distanceTo(center) <= reach));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        for (Entity entity : entities) {
            Vec3 offset = entity.position().subtract(center);
            double distance = offset.length();
            double impact = 1.0D - distance / reach;
            if (impact <= 0.0D) {
                continue;
            }
            // Damage grows linearly with impact and ignores how much of the entity is exposed to
            // the blast, which Minecraft uses to scale both damage and knockback.
            float damage = (float) (1.0D + 4.0D * reach * impact);
            entity.hurt(damageSource, damage);
            Vec3 knockback = distance < 1.0E-4D ? Vec3.ZERO : offset.scale(impact / distance);
            ExplosionKnockbackEvent event = NeoForge.EVENT_BUS.post(new ExplosionKnockbackEvent(level, this, entity, knockback));
            entity.setDeltaMovement(entity.getDeltaMovement().add(event.getKnockbackVelocity()));
            hitEntities.add(entity);
        }
    }

    // Removes the blocks left in getToBlow().
    public void finalizeExplosion(boolean spawnParticles) {
        if (!interactsWithBlocks()) {
            return;
        }
        for (BlockPos pos : new ArrayList<>(toBlow)) {
            if (!level.getBlockState(pos).isAir()) {
                // Blocks are just set to air, with no drops, fire, sounds or particles;
                // spawnParticles and the fire flag are ignored, and TRIGGER_BLOCK still removes
                // blocks here, which Minecraft's only triggers.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}
