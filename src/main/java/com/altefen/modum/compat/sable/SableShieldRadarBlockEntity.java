/*
 * Runs the radar block entity on a Sable sub-level. Each tick it gets the ServerLevel and the
 * block's world-space centre through reflection, stores both, registers the radar and runs
 * tickServer at that centre. The stored level and centre are reused outside the tick by
 * activateJammer and setRemoved. A reflection failure logs one warning and falls back to the
 * block's stored centre.
 */
package com.altefen.modum.compat.sable;

import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.ShieldRadarBlockEntity;
import com.altefen.modum.shield.ShieldRadarRegistry;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SableShieldRadarBlockEntity extends ShieldRadarBlockEntity implements BlockEntitySubLevelActor {

    private static Method getLevelMethod;
    private static Method logicalPoseMethod;
    private static Method transformPositionMethod;
    private static boolean transformWarningLogged;

    /**
     * Both stay null until the first successful sub-level tick, and the overrides below check for
     * this before using them.
     */
    private ServerLevel lastServerLevel;
    private Vec3 lastMovingCenter;

    private SableShieldRadarBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public static ShieldRadarBlockEntity create(BlockPos pos, BlockState state) {
        return new SableShieldRadarBlockEntity(pos, state);
    }

    @Override
    public void sable$tick(ServerSubLevel subLevel) {
        ServerLevel level = this.getServerLevel(subLevel);
        if (level == null) {
            return;
        }

        Vec3 movingCenter = this.getMovingCenter(subLevel);
        // Saved after the level lookup succeeds; the centre may be the untransformed fallback if
        // the pose transform failed.
        this.lastServerLevel = level;
        this.lastMovingCenter = movingCenter;
        // Registration is repeated on every successful tick under the stored block position.
        ShieldRadarRegistry.register(level, this.getBlockPos(), this);
        this.tickServer(level, movingCenter);
    }

    @Override
    public void activateJammer(@Nullable ServerPlayer player) {
        // Before any sub-level tick has run there is no world position, so the base jammer
        // behaviour is used.
        if (this.lastServerLevel == null || this.lastMovingCenter == null) {
            super.activateJammer(player);
            return;
        }

        this.activateJammer(player, this.lastServerLevel, this.lastMovingCenter);
    }

    @Override
    public void setRemoved() {
        if (this.lastServerLevel != null) {
            // The cooldown end is saved under the stored position before removal, but only if the
            // radar has ticked at least once.
            ShieldRadarRegistry.rememberCooldown(this.lastServerLevel, this.getBlockPos(), this.getCooldownEndTick());
        }
        super.setRemoved();
    }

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
     * Calls logicalPose and then transformPosition on the returned pose, caching both handles; it
     * returns the block centre when the result is not a Vec3 or reflection fails.
     */
    private Vec3 getMovingCenter(Object subLevel) {
        Vec3 localCenter = Vec3.atCenterOf(this.getBlockPos());
        try {
            Method poseMethod = logicalPoseMethod;
            if (poseMethod == null) {
                poseMethod = subLevel.getClass().getMethod("logicalPose");
                logicalPoseMethod = poseMethod;
            }
            Object pose = poseMethod.invoke(subLevel);

            Method method = transformPositionMethod;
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
     * The static flag keeps this to one warning across all radar instances.
     */
    private static void logTransformWarning(Exception ex) {
        if (!transformWarningLogged) {
            transformWarningLogged = true;
            ShieldGridMod.LOGGER.warn("Sable radar konumu dunya koordinatina cevrilemedi; depolama konumu kullaniliyor.", ex);
        }
    }
}
