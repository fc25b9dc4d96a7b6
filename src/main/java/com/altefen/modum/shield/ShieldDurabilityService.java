/*
 * Routes a computed damage amount to the block entity that owns a shield and returns the result
 * that entity reports, or EMPTY when there is nothing to damage. The ActiveShield overload prefers
 * the block entities the shield already holds, and falls back to looking up its source position in
 * the level only when neither is set.
 */
package com.altefen.modum.shield;

import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ShieldDurabilityService {
    private ShieldDurabilityService() {
    }

    /**
     * Damage of zero or less returns early without touching the level. A missing block entity or
     * one of another type also yields EMPTY.
     */
    public static DamageResult applyDamage(ServerLevel level, BlockPos shieldPos, int damage) {
        if (damage <= 0) {
            return DamageResult.EMPTY;
        }

        BlockEntity blockEntity = level.getBlockEntity(shieldPos);
        if (blockEntity instanceof KalkanBlockEntity kalkanBlockEntity) {
            return kalkanBlockEntity.applyDamage(damage);
        }
        if (blockEntity instanceof DirectionalShieldControllerBlockEntity directionalShield) {
            return directionalShield.applyDamage(damage);
        }

        return DamageResult.EMPTY;
    }

    public static DamageResult applyDamage(ServerLevel level, ActiveShield shield, int damage) {
        if (damage <= 0) {
            return DamageResult.EMPTY;
        }

        if (shield.sourceBlockEntity() != null) {
            return shield.sourceBlockEntity().applyDamage(damage);
        }
        if (shield.directionalSourceBlockEntity() != null) {
            return shield.directionalSourceBlockEntity().applyDamage(damage);
        }

        return applyDamage(level, shield.sourcePos(), damage);
    }

    /**
     * EMPTY means no damage taken, a full remaining ratio of 1.0, and not depleted.
     */
    public record DamageResult(int damage, float remainingRatio, boolean depleted) {
        public static final DamageResult EMPTY = new DamageResult(0, 1.0F, false);
    }
}
