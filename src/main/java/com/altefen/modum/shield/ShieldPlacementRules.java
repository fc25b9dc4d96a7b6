/*
 * Decides whether a new shield of a given size centered at a point would collide with another
 * shield. It checks two sources: shields in ShieldRegistry's active map, and Kalkan blocks found
 * by scanning the world around the source position. A collision means the new center lies in the
 * other shield, the two boxes intersect, or the other center lies in the new box. The shield at
 * sourcePos itself is left out of both checks.
 */
package com.altefen.modum.shield;

import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.block.entity.KalkanBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ShieldPlacementRules {
	private ShieldPlacementRules() {
	}

	public static boolean overlapsExistingShield(Level level, BlockPos sourcePos, Vec3 center, int size) {
		return overlapsExistingShield(level, sourcePos, center, size, null);
	}

	public static boolean overlapsExistingShield(
		Level level,
		BlockPos sourcePos,
		Vec3 center,
		int size,
		KalkanBlockEntity sourceBlockEntity
	) {
		// Missing arguments or a non-positive size report no overlap rather than failing.
		if (level == null || sourcePos == null || center == null || size <= 0) {
			return false;
		}

		AABB bounds = ShieldZone.getBounds(center, size);
		return containsActiveShieldSource(level, sourcePos, sourceBlockEntity, center, bounds)
			|| containsBlockShieldSource(level, sourcePos, center, bounds);
	}

	private static boolean containsActiveShieldSource(
		Level level,
		BlockPos sourcePos,
		KalkanBlockEntity sourceBlockEntity,
		Vec3 center,
		AABB bounds
	) {
		// Searches around the new box's center with 32 blocks of reach beyond the largest tier
		// range.
		for (ActiveShield shield : ShieldRegistry.getActiveNear(level, bounds.getCenter(), ShieldTier.maxSearchRange() + 32.0D)) {
			if (isSameShield(shield, sourcePos, sourceBlockEntity)) {
				continue;
			}
			if (!shield.contains(center) && !bounds.intersects(shield.bounds()) && !bounds.contains(shield.center())) {
				continue;
			}
			return true;
		}
		return false;
	}

	private static boolean containsBlockShieldSource(Level level, BlockPos sourcePos, Vec3 center, AABB bounds) {
		// The scanned cube spans 2 * range + 1 blocks per side, so the loop reads (2 * range +
		// 1)^3 block states.
		int range = ShieldTier.maxSearchRange() * 2 + 12;
		BlockPos min = sourcePos.offset(-range, -range, -range);
		BlockPos max = sourcePos.offset(range, range, range);
		for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
			// The shield's own block must not count as a collision with itself.
			if (pos.equals(sourcePos)) {
				continue;
			}
			if (!(level.getBlockState(pos).getBlock() instanceof KalkanBlock)) {
				continue;
			}

			int existingSize = KalkanBlock.getShieldSize(level, pos);
			Vec3 existingCenter = Vec3.atCenterOf(pos);
			if (!ShieldZone.isInside(center, existingCenter, existingSize)
				&& !bounds.intersects(ShieldZone.getBounds(existingCenter, existingSize))
				&& !bounds.contains(existingCenter)) {
				continue;
			}
			return true;
		}
		return false;
	}

	private static boolean isSameShield(ActiveShield shield, BlockPos sourcePos, KalkanBlockEntity sourceBlockEntity) {
		// && binds tighter than ||. A shield registered under another position but holding the
		// same block entity is therefore still treated as the same shield.
		return shield.sourcePos().equals(sourcePos)
			|| sourceBlockEntity != null && shield.sourceBlockEntity() == sourceBlockEntity;
	}
}
