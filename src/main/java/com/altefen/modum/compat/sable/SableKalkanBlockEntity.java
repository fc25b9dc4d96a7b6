/*
 * Runs the kalkan shield block entity while it sits on a Sable sub-level, where its stored block
 * position is not its place in the world. Each sable$tick runs the base server tick with the base
 * registry sync switched off, then works out a world-space centre. That centre comes from the
 * bounds of a hull shape when one is built, and otherwise from the block centre moved through the
 * sub-level's pose. The centre drives jamming, the overlap check, the registry sync, leaf breaking
 * and player enforcement. Sub-level methods are reached by reflection through Method handles
 * cached in static fields shared by all instances, and a failure logs once and falls back to
 * storage coordinates.
 */
package com.altefen.modum.compat.sable;

import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.shield.ActiveShield;
import com.altefen.modum.shield.ShieldDurabilityService;
import com.altefen.modum.shield.ShieldEffects;
import com.altefen.modum.shield.ShieldHandler;
import com.altefen.modum.shield.ShieldJamRegistry;
import com.altefen.modum.shield.ShieldPlacementRules;
import com.altefen.modum.shield.ShieldRegistry;
import com.altefen.modum.shield.ShieldShape;
import com.altefen.modum.shield.ShieldShapeMode;
import com.altefen.modum.shield.ShieldZone;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SableKalkanBlockEntity extends KalkanBlockEntity implements BlockEntitySubLevelActor {

    /**
     * Durability damage charged for each leaf the shield destroys.
     */
    private static final int LEAF_CONTACT_DAMAGE = 0;
    /**
     * Upper bound on leaves destroyed in one scan, so a large shield passing through a forest
     * spreads the work over several scans.
     */
    private static final int MAX_LEAF_BREAKS_PER_TICK = 24;
    private static final int LEAF_SCAN_INTERVAL_TICKS = 5;
    /**
     * A leaf counts as touching when its centre is within this many blocks of the shield surface.
     */
    private static final double LEAF_CONTACT_SHELL = 0.85;
    /**
     * Reflective handles for the sub-level and pose methods, cached statically after the first
     * lookup so they are not searched for on every tick.
     */
    private static Method getLevelMethod;
    private static Method getPlotMethod;
    private static Method logicalPoseMethod;
    private static Method transformPositionMethod;
    /**
     * One-time flags that keep each warning to a single log line for all instances.
     */
    private static boolean transformWarningLogged;
    private static boolean shipShapeWarningLogged;
    /**
     * True only while sable$tick runs the base serverTick, so the syncRegistry override can tell
     * that call apart from others.
     */
    private boolean suppressBaseRegistrySync;

    private SableKalkanBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public static KalkanBlockEntity create(BlockPos pos, BlockState state) {
        return new SableKalkanBlockEntity(pos, state);
    }

    @Override
    protected void syncRegistry(boolean active) {
        // sable$tick icindeki taban tick sirasinda kayit senkronu atlanir; kayit dunya konumuyla ayrica yapilir.
        if (!suppressBaseRegistrySync) {
            super.syncRegistry(active);
        }
    }

    @Override
    public void sable$tick(ServerSubLevel subLevel) {
        ServerLevel level = this.getServerLevel(subLevel);
        if (level == null) {
            return;
        }

        // The flag is cleared in finally so that an exception in the base tick cannot leave every
        // later base registry sync switched off.
        this.suppressBaseRegistrySync = true;
        try {
            KalkanBlockEntity.serverTick(level, this.getBlockPos(), this.getBlockState(), this);
        } finally {
            this.suppressBaseRegistrySync = false;
        }

        Object pose = this.getPose(subLevel);
        Vec3 movingCenter = this.getMovingCenter(pose);
        int size = this.getShieldSize();
        ShieldShape hullShape = this.createHullShape(subLevel, pose, size);
        // With a hull shape, the registry uses the centre of the hull's bounds rather than the
        // transformed block centre, so both describe the same volume.
        Vec3 registryCenter = hullShape == null ? movingCenter : hullShape.bounds().getCenter();
        ShieldJamRegistry.JamInfo jamInfo = ShieldJamRegistry.getJamInfo(level, registryCenter);
        // Jamming is applied only while its end tick is still in the future; an expired entry is
        // ignored.
        if (jamInfo.endTick() > level.getGameTime()) {
            this.applyRadarJam(
                    jamInfo.endTick(),
                    jamInfo.energyDisruptor(),
                    jamInfo.energyScrambler(),
                    jamInfo.shieldBreaker()
            );
        }
        // The shield counts as active only if the base state says so and its world-space footprint
        // does not overlap an existing shield.
        boolean shieldActive = this.isShieldActive()
                && !ShieldPlacementRules.overlapsExistingShield(
                level,
                this.getBlockPos(),
                registryCenter,
                size,
                this
        );

        // Runs whether or not the shield is active, passing shieldActive, so an inactive tick is
        // reported to the registry too.
        ShieldRegistry.syncState(
                level,
                this.getBlockPos(),
                registryCenter,
                size,
                shieldActive,
                false,
                this,
                hullShape
        );
        if (shieldActive) {
            this.breakLeavesTouchingShield(level, registryCenter, size, hullShape);
            // The moving shield value is built here only to enforce players against the shield's
            // current world position and shape.
            ActiveShield movingShield = new ActiveShield(
                    this.getBlockPos(),
                    registryCenter,
                    size,
                    false,
                    this,
                    hullShape
            );
            if (this.blocksSubLevelEntities()) {
                ShieldHandler.enforcePlayersForMovingShield(level, movingShield);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void breakLeavesTouchingShield(ServerLevel level, Vec3 movingCenter, int size, ShieldShape hullShape) {
        // Does nothing when leaf breaking is off, the shield is down, or durability is used up.
        if (!this.allowsLeafBreaking() || !this.isShieldActive() || this.getDurability() <= 0) {
            return;
        }

        // Tarama yalnizca sabit tick araliginda yapilir.
        if (level.getGameTime() % LEAF_SCAN_INTERVAL_TICKS != 0L) {
            return;
        }

        AABB bounds = hullShape == null ? ShieldZone.getBounds(movingCenter, size) : hullShape.bounds();
        // The 0.01 padding takes in the block just outside a whole-number face. For example, minX
        // 3.0 gives floor(2.99) = 2, so the leaf at x=2, whose side lies on x=3, is scanned.
        int minX = Mth.floor(bounds.minX - 0.01D);
        int minY = Mth.floor(bounds.minY - 0.01D);
        int minZ = Mth.floor(bounds.minZ - 0.01D);
        int maxX = Mth.floor(bounds.maxX + 0.01D);
        int maxY = Mth.floor(bounds.maxY + 0.01D);
        int maxZ = Mth.floor(bounds.maxZ + 0.01D);

        int broken = 0;
        // betweenClosed reuses one mutable position, which is why the position is made immutable
        // before it is kept or passed on.
        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            // Stops at the per-scan cap and also as soon as the shield goes down partway through
            // the loop.
            if (broken >= MAX_LEAF_BREAKS_PER_TICK || !this.isShieldActive()) {
                return;
            }

            BlockState blockState = level.getBlockState(pos);
            if (!blockState.is(BlockTags.LEAVES) || !isLeafTouchingShieldShell(hullShape, bounds, pos)) {
                continue;
            }

            BlockPos leafPos = pos.immutable();
            // Destroys the leaf without drops; if nothing was destroyed, no damage, effect or
            // count follows.
            if (!level.destroyBlock(leafPos, false)) {
                continue;
            }

            ShieldDurabilityService.applyDamage(level, this.getBlockPos(), LEAF_CONTACT_DAMAGE);
            // The impact point is the hull's nearest exit point when a hull exists, and otherwise
            // the point on the nearest box face.
            ShieldZone.ShieldHit leafHit = hullShape == null
                    ? leafHit(movingCenter, size, bounds, leafPos)
                    : hullShape.nearestExitHit(Vec3.atCenterOf(leafPos));
            ShieldEffects.spawnImpact(level, leafHit, LEAF_CONTACT_DAMAGE,
                    Math.max(0.0F, Math.min(1.0F, (float) this.getDurability() / this.getMaxDurability())));
            broken++;
        }
    }

    /**
     * A leaf is touching when its block overlaps the shield bounds and its centre lies within
     * LEAF_CONTACT_SHELL of the surface, so leaves deep inside the box are left alone.
     */
    private static boolean isLeafTouchingShieldShell(ShieldShape hullShape, AABB bounds, BlockPos pos) {
        AABB leafBounds = new AABB(pos);
        if (!bounds.intersects(leafBounds)) {
            return false;
        }
        if (hullShape != null) {
            return hullShape.distanceToBoundary(Vec3.atCenterOf(pos)) <= LEAF_CONTACT_SHELL;
        }

        // For a box shield this is the smallest distance from the leaf centre to any face plane.
        // For example, with x bounds 0..10, the leaf at x=9 has centre 9.5, which is 0.5 from
        // maxX, so it touches.
        Vec3 leafCenter = Vec3.atCenterOf(pos);
        double xCoreDistance = Math.min(Math.abs(leafCenter.x - bounds.minX), Math.abs(leafCenter.x - bounds.maxX));
        double yCoreDistance = Math.min(Math.abs(leafCenter.y - bounds.minY), Math.abs(leafCenter.y - bounds.maxY));
        double zCoreDistance = Math.min(Math.abs(leafCenter.z - bounds.minZ), Math.abs(leafCenter.z - bounds.maxZ));
        return Math.min(xCoreDistance, Math.min(yCoreDistance, zCoreDistance)) <= LEAF_CONTACT_SHELL;
    }

    /**
     * Builds an impact on the face nearest the leaf, at the leaf centre projected onto that face,
     * with the face's outward unit normal.
     */
    private static ShieldZone.ShieldHit leafHit(Vec3 movingCenter, int size, AABB bounds, BlockPos pos) {
        Vec3 leafCenter = Vec3.atCenterOf(pos);
        Direction face = nearestFace(bounds, leafCenter);
        Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
        // Clamping keeps the point within the box; the switch then pins the axis of the chosen
        // face to that face's plane.
        double hitX = Mth.clamp(leafCenter.x, bounds.minX, bounds.maxX);
        double hitY = Mth.clamp(leafCenter.y, bounds.minY, bounds.maxY);
        double hitZ = Mth.clamp(leafCenter.z, bounds.minZ, bounds.maxZ);

        Vec3 point = switch (face) {
            case WEST -> new Vec3(bounds.minX, hitY, hitZ);
            case EAST -> new Vec3(bounds.maxX, hitY, hitZ);
            case DOWN -> new Vec3(hitX, bounds.minY, hitZ);
            case UP -> new Vec3(hitX, bounds.maxY, hitZ);
            case NORTH -> new Vec3(hitX, hitY, bounds.minZ);
            case SOUTH -> new Vec3(hitX, hitY, bounds.maxZ);
        };

        return new ShieldZone.ShieldHit(movingCenter, face, point, normal, size);
    }

    /**
     * Faces are compared in the order west, east, down, up, north, south using a strict less-than,
     * so on a tie the earlier face wins.
     */
    private static Direction nearestFace(AABB bounds, Vec3 point) {
        Direction face = Direction.WEST;
        double nearestDistance = Math.abs(point.x - bounds.minX);

        double eastDistance = Math.abs(point.x - bounds.maxX);
        if (eastDistance < nearestDistance) {
            nearestDistance = eastDistance;
            face = Direction.EAST;
        }

        double downDistance = Math.abs(point.y - bounds.minY);
        if (downDistance < nearestDistance) {
            nearestDistance = downDistance;
            face = Direction.DOWN;
        }

        double upDistance = Math.abs(point.y - bounds.maxY);
        if (upDistance < nearestDistance) {
            nearestDistance = upDistance;
            face = Direction.UP;
        }

        double northDistance = Math.abs(point.z - bounds.minZ);
        if (northDistance < nearestDistance) {
            nearestDistance = northDistance;
            face = Direction.NORTH;
        }

        double southDistance = Math.abs(point.z - bounds.maxZ);
        if (southDistance < nearestDistance) {
            face = Direction.SOUTH;
        }

        return face;
    }

    /**
     * Looks up getLevel by name on the sub-level's runtime class once and caches it. Returns null
     * when the result is not a ServerLevel or reflection fails, which makes sable$tick skip the
     * whole tick.
     */
    private ServerLevel getServerLevel(Object subLevel) {
        try {
            Method method = getLevelMethod;
            if (method == null) {
                method = subLevel.getClass().getMethod("getLevel");
                getLevelMethod = method;
            }
            Object level = method.invoke(subLevel);
            return level instanceof ServerLevel serverLevel ? serverLevel : null;
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            logTransformWarning(ex);
            return null;
        }
    }

    /**
     * Moves the block centre into world space with the pose's transformPosition. With no pose, a
     * non-Vec3 result or a reflection failure, it returns the untransformed block centre.
     */
    private Vec3 getMovingCenter(Object pose) {
        Vec3 localCenter = Vec3.atCenterOf(this.getBlockPos());
        if (pose == null) {
            return localCenter;
        }

        try {
            Method method = transformPositionMethod;
            // The lookup is redone when the pose's class is not the class that declared the cached
            // method.
            if (method == null || method.getDeclaringClass() != pose.getClass()) {
                method = pose.getClass().getMethod("transformPosition", Vec3.class);
                transformPositionMethod = method;
            }
            Object transformed = method.invoke(pose, localCenter);
            return transformed instanceof Vec3 vec ? vec : localCenter;
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            logTransformWarning(ex);
            return localCenter;
        }
    }

    /**
     * Catches a wider set than the other lookups, including runtime and linkage errors, and
     * returns null. A null pose makes getMovingCenter fall back to the block centre and makes
     * createHullShape return null.
     */
    private Object getPose(Object subLevel) {
        try {
            Method method = logicalPoseMethod;
            if (method == null || method.getDeclaringClass() != subLevel.getClass()) {
                method = subLevel.getClass().getMethod("logicalPose");
                logicalPoseMethod = method;
            }
            return method.invoke(subLevel);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            logTransformWarning(ex);
            return null;
        }
    }

    /**
     * Builds a shape only in HULL mode and only with a pose. A null result from the builder makes
     * callers use box bounds from ShieldZone, and the warning for that case is logged only once.
     */
    private ShieldShape createHullShape(Object subLevel, Object pose, int size) {
        if (this.getShapeMode() != ShieldShapeMode.HULL || pose == null) {
            return null;
        }
        try {
            Object plot = getPlot(subLevel).invoke(subLevel);
            ShieldShape shape = SableHullShapeBuilder.create(pose, plot, this.getBlockPos(), size);
            if (shape == null && !shipShapeWarningLogged) {
                shipShapeWarningLogged = true;
                ShieldGridMod.LOGGER.warn("Ship Shape kalkan sekli olusturulamadi; bagli gemi bloklari veya dis yuzey bulunamadi. Kalkan gecici olarak Box gibi gorunebilir.");
            }
            return shape;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            logTransformWarning(ex);
            return null;
        }
    }

    /**
     * Throws to the caller instead of catching, so createHullShape's handler deals with a missing
     * getPlot.
     */
    private static Method getPlot(Object subLevel) throws NoSuchMethodException {
        if (getPlotMethod == null || getPlotMethod.getDeclaringClass() != subLevel.getClass()) {
            getPlotMethod = subLevel.getClass().getMethod("getPlot");
        }
        return getPlotMethod;
    }

    /**
     * The static flag means only the first failure in any instance is logged, with its exception;
     * later failures fall back silently.
     */
    private static void logTransformWarning(Throwable ex) {
        if (!transformWarningLogged) {
            transformWarningLogged = true;
            ShieldGridMod.LOGGER.warn("Sable kalkan konumu dunya koordinatina cevrilemedi; depolama konumu kullaniliyor.", ex);
        }
    }
}
