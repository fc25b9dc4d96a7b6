/*
 * Thin query helpers over ShieldRegistry.getActiveNear, each choosing a search reach from
 * ShieldTier.maxSearchRange plus a margin that suits its query.
 */
package com.altefen.modum.shield;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ShieldLocator {
	private ShieldLocator() {
	}

	public static List<ActiveShield> findNearby(Level level, Vec3 position) {
		// Reaches 16 blocks further than findActiveNearby.
		return ShieldRegistry.getActiveNear(level, position, ShieldTier.maxSearchRange() + 16.0D);
	}

	public static List<ActiveShield> findActiveNearby(Level level, Vec3 position) {
		return ShieldRegistry.getActiveNear(level, position, ShieldTier.maxSearchRange());
	}

	public static List<ActiveShield> findActiveNearbyAlongPath(Level level, Vec3 from, Vec3 to) {
		// Every point on the segment lies within half its length of the midpoint. Widening the
		// reach by that amount covers the whole path. Example: from (0,0,0) to (10,0,0) searches
		// at (5,0,0) with 5 plus 4 extra.
		Vec3 midpoint = from.add(to).scale(0.5D);
		double pathHalfLength = from.distanceTo(to) * 0.5D;
		return ShieldRegistry.getActiveNear(level, midpoint, ShieldTier.maxSearchRange() + pathHalfLength + 4.0D);
	}

	public static boolean isLookingAtActiveShieldFromOutside(Level level, Vec3 eye, Vec3 lookEnd) {
		Vec3 direction = lookEnd.subtract(eye);
		double length = direction.length();
		// A near-zero look vector gives no usable direction, so nothing is reported.
		if (length < 1.0E-4D) {
			return false;
		}

		for (ActiveShield shield : ShieldRegistry.getActiveNear(level, eye, length + ShieldTier.maxSearchRange())) {
			// A shield the eye is already inside is skipped, so only shields seen from outside
			// count.
			if (shield.contains(eye)) {
				continue;
			}
			if (shield.tryBlockEntry(eye, lookEnd).isPresent()) {
				return true;
			}
		}

		return false;
	}
}
