/*
 * Lets the shield generator block entity tick on a Sable sub-level by getting the sub-level's
 * ServerLevel through a reflected getLevel call and passing it, with the stored position and
 * state, to the base static serverTick. The Method is cached statically and looked up again when
 * the sub-level class changes. A reflection failure or a level that is not a ServerLevel skips
 * that tick without any logging.
 */
package com.altefen.modum.compat.sable;

import com.altefen.modum.block.entity.ShieldGeneratorBlockEntity;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class SableShieldGeneratorBlockEntity extends ShieldGeneratorBlockEntity implements BlockEntitySubLevelActor {
    private static Method getLevelMethod;

    private SableShieldGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public static ShieldGeneratorBlockEntity create(BlockPos pos, BlockState state) {
        return new SableShieldGeneratorBlockEntity(pos, state);
    }

    @Override
    public void sable$tick(ServerSubLevel subLevel) {
        ServerLevel level = this.getServerLevel(subLevel);
        if (level != null) {
            // No position transform is done here; the base tick gets the block's stored position.
            ShieldGeneratorBlockEntity.serverTick(level, this.getBlockPos(), this.getBlockState(), this);
        }
    }

    private ServerLevel getServerLevel(Object subLevel) {
        try {
            Method method = getLevelMethod;
            if (method == null || method.getDeclaringClass() != subLevel.getClass()) {
                method = subLevel.getClass().getMethod("getLevel");
                getLevelMethod = method;
            }
            Object level = method.invoke(subLevel);
            return level instanceof ServerLevel serverLevel ? serverLevel : null;
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            return null;
        }
    }
}
