/*
 * Runs a directional shield controller mounted on a Sable sub-level and places its wall where that
 * moving structure currently is in the world. Each sub-level tick first runs the base controller
 * tick with its registry sync and leaf breaking muted. It then reads the sub-level's logical pose
 * by reflection, transforms the projector's center and axes through it, and builds an oriented
 * shape. That moving shape drives the radar-jam lookup, the shield registry entry, leaf breaking
 * and player enforcement. Reflected methods are cached in static fields shared by all instances,
 * and reflection failures fall back to local coordinates with a single logged warning.
 */
package com.altefen.modum.compat.sable;

import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.shield.ActiveShield;
import com.altefen.modum.shield.OrientedDirectionalShieldShape;
import com.altefen.modum.shield.ShieldHandler;
import com.altefen.modum.shield.ShieldJamRegistry;
import com.altefen.modum.shield.ShieldRegistry;
import com.altefen.modum.shield.ShieldShape;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SableDirectionalShieldControllerBlockEntity extends DirectionalShieldControllerBlockEntity implements BlockEntitySubLevelActor {
    /**
     * Reflective handles shared by every instance; the pose and transform handles are looked up
     * again when the receiver's class differs from the cached method's declaring class.
     */
    private static Method getLevelMethod;
    private static Method logicalPoseMethod;
    private static Method transformPositionMethod;
    private static boolean transformWarningLogged;
    /**
     * True only while the base serverTick runs inside sable$tick, so the base class's own registry
     * sync and leaf breaking at the stored block position are skipped.
     */
    private boolean suppressBaseRegistrySync;

    private SableDirectionalShieldControllerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public static DirectionalShieldControllerBlockEntity create(BlockPos pos, BlockState state) {
        return new SableDirectionalShieldControllerBlockEntity(pos, state);
    }

    @Override
    protected void syncRegistry(Level level, Vec3 center, ShieldShape shape, boolean active) {
        if (!this.suppressBaseRegistrySync) {
            super.syncRegistry(level, center, shape, active);
        }
    }

    @Override
    protected void breakLeavesTouchingShield(Level level, ShieldShape shape) {
        if (!this.suppressBaseRegistrySync) {
            super.breakLeavesTouchingShield(level, shape);
        }
    }

    @Override
    public void sable$tick(ServerSubLevel subLevel) {
        ServerLevel serverLevel = this.getServerLevel(subLevel);
        // Without a server level nothing runs, not even the base tick.
        if (serverLevel == null) {
            return;
        }

        this.suppressBaseRegistrySync = true;
        try {
            DirectionalShieldControllerBlockEntity.serverTick(serverLevel, this.getBlockPos(), this.getBlockState(), this);
        } finally {
            this.suppressBaseRegistrySync = false;
        }

        Object pose = this.getPose(subLevel);
        ShieldShape movingShape = this.createMovingShape(pose);
        // Without a shape (no pose or no projector), the center falls back to the controller
        // block's center, transformed when a pose exists.
        Vec3 movingCenter = movingShape == null ? this.getMovingCenter(pose) : movingShape.bounds().getCenter();
        ShieldJamRegistry.JamInfo jamInfo = ShieldJamRegistry.getJamInfo(serverLevel, movingCenter);
        // A jam is applied only while its end tick is still ahead of the current game time.
        if (jamInfo.endTick() > serverLevel.getGameTime()) {
            this.applyRadarJam(jamInfo.endTick(), jamInfo.energyDisruptor(), jamInfo.energyScrambler(), jamInfo.shieldBreaker());
        }
        // A missing shape forces inactive, so the registry is synced with active false rather than
        // with a shape it cannot hold.
        boolean active = this.isShieldActive() && movingShape != null;
        ShieldRegistry.syncDirectionalState(serverLevel, this.getBlockPos(), movingCenter, this.getWallWidth(), active, false, this, movingShape);

        if (active) {
            this.breakLeavesTouchingShield(serverLevel, movingShape);
            // A new ActiveShield is built every tick from the current moving shape and center for
            // player enforcement.
            ActiveShield movingShield = new ActiveShield(this.getBlockPos(), movingCenter, this.getWallWidth(), false, this, movingShape);
            ShieldHandler.enforcePlayersForMovingShield(serverLevel, movingShield);
        }
    }

    /**
     * Maps the projector block's center and its face normal, width and height axes from sub-level
     * space to world space. Returns null when either the pose or the projector info is missing.
     */
    private ShieldShape createMovingShape(Object pose) {
        DirectionalShieldControllerBlockEntity.ProjectorInfo projector = this.getProjectorInfo();
        if (pose == null || projector == null) {
            return null;
        }

        Vec3 localProjectorCenter = Vec3.atCenterOf(projector.pos());
        Vec3 worldProjectorCenter = this.transformPosition(pose, localProjectorCenter);
        Vec3 normal = this.transformVector(pose, localProjectorCenter, Vec3.atLowerCornerOf(projector.direction().getNormal()));
        Vec3 widthAxis = this.transformVector(pose, localProjectorCenter, localWidthAxis(projector.direction()));
        Vec3 heightAxis = this.transformVector(pose, localProjectorCenter, localHeightAxis(projector.direction()));
        // The center sits WALL_OFFSET blocks out along the moved normal. If that normal is degenerate, the
        // unrotated face normal is used instead.
        Vec3 center = worldProjectorCenter.add(normalizedOr(normal, Vec3.atLowerCornerOf(projector.direction().getNormal())).scale(WALL_OFFSET));
        return new OrientedDirectionalShieldShape(center, normal, widthAxis, heightAxis, this.getWallWidth(), this.getWallHeight());
    }

    private Vec3 getMovingCenter(Object pose) {
        if (pose == null) {
            return Vec3.atCenterOf(this.getBlockPos());
        }

        return this.transformPosition(pose, Vec3.atCenterOf(this.getBlockPos()));
    }

    /**
     * Transforms a direction by moving both ends of a segment that starts at localOrigin, so
     * translation cancels out and only rotation remains. Example: a pose that only shifts by
     * (10,0,0) maps (0,0,0) to (10,0,0) and (1,0,0) to (11,0,0), giving (1,0,0). A result with
     * squared length at most 1e-6 is treated as degenerate, and the local vector is returned.
     */
    private Vec3 transformVector(Object pose, Vec3 localOrigin, Vec3 localVector) {
        Vec3 transformedOrigin = this.transformPosition(pose, localOrigin);
        Vec3 transformedEnd = this.transformPosition(pose, localOrigin.add(localVector));
        Vec3 transformedVector = transformedEnd.subtract(transformedOrigin);
        if (transformedVector.lengthSqr() <= 1.0E-6D) {
            return localVector;
        }
        return transformedVector;
    }

    /**
     * Calls the pose's public transformPosition(Vec3) reflectively. A null pose, a non-Vec3 result
     * or a reflection failure each return the local position unchanged.
     */
    private Vec3 transformPosition(Object pose, Vec3 localPosition) {
        if (pose == null) {
            return localPosition;
        }

        try {
            Method transformPosition = transformPositionMethod;
            // The cached handle is reused only when its declaring class equals the pose's runtime
            // class exactly.
            if (transformPosition == null || transformPosition.getDeclaringClass() != pose.getClass()) {
                transformPosition = pose.getClass().getMethod("transformPosition", Vec3.class);
                transformPositionMethod = transformPosition;
            }
            Object result = transformPosition.invoke(pose, localPosition);
            return result instanceof Vec3 transformedPosition ? transformedPosition : localPosition;
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException exception) {
            logTransformWarning(exception);
            return localPosition;
        }
    }

    /**
     * Example: a zero vector returns the normalized fallback, so the wall offset still has unit
     * length.
     */
    private static Vec3 normalizedOr(Vec3 value, Vec3 fallback) {
        if (value.lengthSqr() <= 1.0E-6D) {
            return fallback.normalize();
        }
        return value.normalize();
    }

    /**
     * The getLevel handle is cached on first success and not re-checked against later sub-level
     * classes. A failure or a non-ServerLevel result yields null, which makes sable$tick skip the
     * whole tick.
     */
    private ServerLevel getServerLevel(Object subLevel) {
        try {
            Method getLevel = getLevelMethod;
            if (getLevel == null) {
                getLevel = subLevel.getClass().getMethod("getLevel");
                getLevelMethod = getLevel;
            }
            Object result = getLevel.invoke(subLevel);
            return result instanceof ServerLevel serverLevel ? serverLevel : null;
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException exception) {
            logTransformWarning(exception);
            return null;
        }
    }

    private Object getPose(Object subLevel) {
        try {
            Method logicalPose = logicalPoseMethod;
            if (logicalPose == null || logicalPose.getDeclaringClass() != subLevel.getClass()) {
                logicalPose = subLevel.getClass().getMethod("logicalPose");
                logicalPoseMethod = logicalPose;
            }
            return logicalPose.invoke(subLevel);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logTransformWarning(exception);
            return null;
        }
    }

    /**
     * Width runs along Z for east/west faces and along X for up/down and north/south faces.
     */
    private static Vec3 localWidthAxis(Direction direction) {
        return switch (direction.getAxis()) {
            case X -> new Vec3(0.0D, 0.0D, 1.0D);
            case Y, Z -> new Vec3(1.0D, 0.0D, 0.0D);
        };
    }

    /**
     * Height is vertical for side faces and runs along Z for up/down faces.
     */
    private static Vec3 localHeightAxis(Direction direction) {
        return switch (direction.getAxis()) {
            case X, Z -> new Vec3(0.0D, 1.0D, 0.0D);
            case Y -> new Vec3(0.0D, 0.0D, 1.0D);
        };
    }

    private static void logTransformWarning(Throwable exception) {
        // The static flag means the warning is logged at most once while the class is loaded,
        // across all instances and failure kinds.
        if (!transformWarningLogged) {
            transformWarningLogged = true;
            ShieldGridMod.LOGGER.warn("Sable directional shield position could not be transformed; falling back to stored block coordinates.", exception);
        }
    }
}
