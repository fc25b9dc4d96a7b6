/*
 * Holds, for each level, the currently active shields keyed by source block position. The
 * markActive and syncState overload chains fill in defaults and finally build an ActiveShield that
 * replaces any earlier entry at that position. Those defaults are the block center, the Kalkan
 * size, validation on, no block entity and no shape. The directional variants store a directional
 * controller instead of a Kalkan entity. getActiveNear prunes shields whose validation flag is set
 * but whose Kalkan block reports inactive. Unvalidated entries, such as those from
 * syncPhysicsState, stay until marked inactive.
 */
package com.altefen.modum.shield;

import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ShieldRegistry {
	/**
	 * Weakly keyed by level. Inner maps are dropped once empty by markInactive and getActiveNear.
	 */
	private static final Map<Level, Map<BlockPos, ActiveShield>> ACTIVE_SHIELDS = new WeakHashMap<>();

	private ShieldRegistry() {
	}

	public static void markActive(Level level, BlockPos pos) {
		// The center defaults to the block center and the size is read from the Kalkan block at
		// pos.
		markActive(level, pos, Vec3.atCenterOf(pos), KalkanBlock.getShieldSize(level, pos));
	}

	public static void markActive(Level level, BlockPos sourcePos, Vec3 center, int size) {
		markActive(level, sourcePos, center, size, true);
	}

	public static void markActive(Level level, BlockPos sourcePos, Vec3 center, int size, boolean validateSourceBlock) {
		markActive(level, sourcePos, center, size, validateSourceBlock, null);
	}

	public static void markActive(Level level, BlockPos sourcePos, Vec3 center, int size, boolean validateSourceBlock, KalkanBlockEntity sourceBlockEntity) {
		markActive(level, sourcePos, center, size, validateSourceBlock, sourceBlockEntity, null);
	}

	public static void markActive(Level level, BlockPos sourcePos, Vec3 center, int size, boolean validateSourceBlock, KalkanBlockEntity sourceBlockEntity, ShieldShape shape) {
		// Invalid input is ignored and leaves any existing entry at sourcePos untouched.
		if (level == null || sourcePos == null || center == null || size <= 0) {
			return;
		}

		// immutable() prevents a mutable BlockPos passed by the caller from later changing the
		// stored key.
		ACTIVE_SHIELDS.computeIfAbsent(level, ignored -> new HashMap<>())
			.put(sourcePos.immutable(), new ActiveShield(sourcePos, center, size, validateSourceBlock, sourceBlockEntity, null, shape));
	}

	public static void markDirectionalActive(Level level, BlockPos sourcePos, Vec3 center, int size, boolean validateSourceBlock, DirectionalShieldControllerBlockEntity directionalSourceBlockEntity, ShieldShape shape) {
		if (level == null || sourcePos == null || center == null || size <= 0) {
			return;
		}

		ACTIVE_SHIELDS.computeIfAbsent(level, ignored -> new HashMap<>())
			.put(sourcePos.immutable(), new ActiveShield(sourcePos, center, size, validateSourceBlock, null, directionalSourceBlockEntity, shape));
	}

	public static void markInactive(Level level, BlockPos pos) {
		Map<BlockPos, ActiveShield> shields = ACTIVE_SHIELDS.get(level);
		if (shields == null) {
			return;
		}

		shields.remove(pos);
		// Removing the empty map lets getActive and getActiveNear take their quick empty path.
		if (shields.isEmpty()) {
			ACTIVE_SHIELDS.remove(level);
		}
	}

	public static void syncState(Level level, BlockPos pos, boolean active) {
		if (active) {
			markActive(level, pos);
		} else {
			markInactive(level, pos);
		}
	}

	public static void syncState(Level level, BlockPos sourcePos, Vec3 center, int size, boolean active) {
		syncState(level, sourcePos, center, size, active, true);
	}

	public static void syncState(Level level, BlockPos sourcePos, Vec3 center, int size, boolean active, boolean validateSourceBlock) {
		syncState(level, sourcePos, center, size, active, validateSourceBlock, null);
	}

	public static void syncState(Level level, BlockPos sourcePos, Vec3 center, int size, boolean active, boolean validateSourceBlock, KalkanBlockEntity sourceBlockEntity) {
		syncState(level, sourcePos, center, size, active, validateSourceBlock, sourceBlockEntity, null);
	}

	public static void syncState(Level level, BlockPos sourcePos, Vec3 center, int size, boolean active, boolean validateSourceBlock, KalkanBlockEntity sourceBlockEntity, ShieldShape shape) {
		if (active) {
			markActive(level, sourcePos, center, size, validateSourceBlock, sourceBlockEntity, shape);
		} else {
			markInactive(level, sourcePos);
		}
	}

	public static void syncDirectionalState(Level level, BlockPos sourcePos, Vec3 center, int size, boolean active, boolean validateSourceBlock, DirectionalShieldControllerBlockEntity directionalSourceBlockEntity, ShieldShape shape) {
		if (active) {
			markDirectionalActive(level, sourcePos, center, size, validateSourceBlock, directionalSourceBlockEntity, shape);
		} else {
			markInactive(level, sourcePos);
		}
	}

	public static void syncPhysicsState(Level level, BlockPos sourcePos, Vec3 worldCenter, int size, boolean active, KalkanBlockEntity sourceBlockEntity) {
		syncPhysicsState(level, sourcePos, worldCenter, size, active, sourceBlockEntity, null);
	}

	public static void syncPhysicsState(Level level, BlockPos sourcePos, Vec3 worldCenter, int size, boolean active, KalkanBlockEntity sourceBlockEntity, ShieldShape shape) {
		// Physics shields skip source-block validation, so getActiveNear never prunes them for an
		// inactive block.
		syncState(level, sourcePos, worldCenter, size, active, false, sourceBlockEntity, shape);
	}

	public static ActiveShield getActive(Level level, BlockPos sourcePos) {
		Map<BlockPos, ActiveShield> shields = ACTIVE_SHIELDS.get(level);
		if (shields == null) {
			return null;
		}
		return shields.get(sourcePos);
	}

	public static List<ActiveShield> getActive(Level level) {
		Map<BlockPos, ActiveShield> shields = ACTIVE_SHIELDS.get(level);
		if (shields == null || shields.isEmpty()) {
			return List.of();
		}
		// Returns an unmodifiable snapshot, so later registry changes do not show through it.
		return List.copyOf(shields.values());
	}

	/**
	 * Entries are not pruned here, so shields whose source block is no longer active may still
	 * appear.
	 */
	public static List<LocatedShield> getActiveInKnownLevels() {
		if (ACTIVE_SHIELDS.isEmpty()) {
			return List.of();
		}

		List<LocatedShield> located = new ArrayList<>();
		for (Map.Entry<Level, Map<BlockPos, ActiveShield>> levelEntry : ACTIVE_SHIELDS.entrySet()) {
			Level level = levelEntry.getKey();
			Map<BlockPos, ActiveShield> shields = levelEntry.getValue();
			if (level == null || shields == null || shields.isEmpty()) {
				continue;
			}
			for (ActiveShield shield : shields.values()) {
				located.add(new LocatedShield(level, shield));
			}
		}
		return located;
	}

	public static List<ActiveShield> getActiveNear(Level level, Vec3 position, double extraReach) {
		Map<BlockPos, ActiveShield> shields = ACTIVE_SHIELDS.get(level);
		if (shields == null || shields.isEmpty()) {
			return List.of();
		}

		List<ActiveShield> nearby = new ArrayList<>();
		Iterator<Map.Entry<BlockPos, ActiveShield>> iterator = shields.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<BlockPos, ActiveShield> entry = iterator.next();
			BlockPos sourcePos = entry.getKey();
			ActiveShield shield = entry.getValue();

			// Pruning happens only during this query, so stale validated entries linger until some
			// nearby search runs in their level.
			if (shouldRemove(level, sourcePos, shield)) {
				iterator.remove();
				continue;
			}

			// Adds one block of slack beyond extraReach and compares squared values. Example:
			// extraReach 10 and a box 15 blocks away along x give 225 > 121, so that shield is
			// excluded.
			if (distanceToBoundsSqr(position, shield.bounds()) <= (extraReach + 1.0D) * (extraReach + 1.0D)) {
				nearby.add(shield);
			}
		}

		if (shields.isEmpty()) {
			ACTIVE_SHIELDS.remove(level);
		}
		return nearby;
	}

	private static boolean shouldRemove(Level level, BlockPos sourcePos, ActiveShield shield) {
		// Unvalidated shields are never removed here.
		if (!shield.validateSourceBlock()) {
			return false;
		}
		return !KalkanBlock.isShieldActive(level, sourcePos);
	}

	private static double distanceToBoundsSqr(Vec3 position, AABB bounds) {
		// Per-axis gap from the position to the box, which is zero inside the box's range on that
		// axis. The squared sum is the squared distance to the nearest point of the box.
		double dx = Math.max(Math.max(bounds.minX - position.x, 0.0D), position.x - bounds.maxX);
		double dy = Math.max(Math.max(bounds.minY - position.y, 0.0D), position.y - bounds.maxY);
		double dz = Math.max(Math.max(bounds.minZ - position.z, 0.0D), position.z - bounds.maxZ);
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Pairs a shield with its level for cross-level scans such as ShieldJamRegistry.activate.
	 */
	public record LocatedShield(Level level, ActiveShield shield) {
	}
}
