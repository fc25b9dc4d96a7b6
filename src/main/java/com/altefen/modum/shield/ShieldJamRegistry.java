/*
 * Keeps timed jamming spheres for each level and answers whether a point lies inside a live one.
 * activate records a sphere that ends at the level's game time plus a duration. It then tells each
 * registered shield in the same level whose box the sphere reaches to show a radar jam, and
 * removes that shield from ShieldRegistry's active map. getJamInfo drops expired spheres as it
 * runs, merging the latest end tick and the OR of the three flags over the live spheres that
 * contain the point. getJamEndTick and isJammed are both built on getJamInfo.
 */
package com.altefen.modum.shield;

import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ShieldJamRegistry {
	/**
	 * Keyed weakly by level, so a level object that nothing else references can have its jams
	 * collected. Each list keeps jams in insertion order and may hold expired entries until
	 * getJamInfo next runs for that level.
	 */
	private static final Map<Level, List<JamArea>> JAMS = new WeakHashMap<>();

	private ShieldJamRegistry() {
	}

	public static void activate(ServerLevel level, Vec3 center, int radius, int durationTicks) {
		activate(level, center, radius, durationTicks, false);
	}

	public static void activate(ServerLevel level, Vec3 center, int radius, int durationTicks, boolean energyDisruptor) {
		activate(level, center, radius, durationTicks, energyDisruptor, false, false);
	}

	public static void activate(
		ServerLevel level,
		Vec3 center,
		int radius,
		int durationTicks,
		boolean energyDisruptor,
		boolean energyScrambler,
		boolean shieldBreaker
	) {
		// Example: game time 1000 and duration 200 give expireTick 1200. The jam counts as live
		// for game times 1000 to 1199, because getJamInfo drops it once gameTime >= expireTick.
		long expireTick = level.getGameTime() + durationTicks;
		addJam(level, center, radius, expireTick, energyDisruptor, energyScrambler, shieldBreaker);

		// Every registered shield in the activating level whose bounds reach the jam area is jammed and deactivated.
		for (ShieldRegistry.LocatedShield locatedShield : ShieldRegistry.getActiveInKnownLevels()) {
			Level shieldLevel = locatedShield.level();
			ActiveShield shield = locatedShield.shield();
			// The identity check is needed because getActiveInKnownLevels returns shields from
			// every known level, not only the activating one.
			if (shieldLevel == level && jamReachesShield(center, radius, shield)) {
				applyVisualJam(shieldLevel, shield, expireTick, energyDisruptor, energyScrambler, shieldBreaker);
				// The loop walks a freshly built list, so removing map entries here does not
				// disturb the iteration. A later markActive or syncState for the same position can
				// register the shield again.
				ShieldRegistry.markInactive(shieldLevel, shield.sourcePos());
			}
		}
	}

	private static void addJam(
		Level level,
		Vec3 center,
		int radius,
		long expireTick,
		boolean energyDisruptor,
		boolean energyScrambler,
		boolean shieldBreaker
	) {
		JAMS.computeIfAbsent(level, ignored -> new ArrayList<>())
			.add(new JamArea(center, radius, expireTick, energyDisruptor, energyScrambler, shieldBreaker));
	}

	private static void applyVisualJam(
		Level level,
		ActiveShield shield,
		long expireTick,
		boolean energyDisruptor,
		boolean energyScrambler,
		boolean shieldBreaker
	) {
		// A shield holding its own Kalkan block entity reference is notified without a world
		// lookup. Otherwise the block entity at sourcePos is fetched, and any block entity that is
		// neither Kalkan nor a directional controller gets no notice.
		if (shield.sourceBlockEntity() != null) {
			shield.sourceBlockEntity().applyRadarJam(expireTick, energyDisruptor, energyScrambler, shieldBreaker);
			return;
		}

		BlockEntity blockEntity = level.getBlockEntity(shield.sourcePos());
		if (blockEntity instanceof KalkanBlockEntity kalkanBlockEntity) {
			kalkanBlockEntity.applyRadarJam(expireTick, energyDisruptor, energyScrambler, shieldBreaker);
		} else if (blockEntity instanceof DirectionalShieldControllerBlockEntity directionalShield) {
			directionalShield.applyRadarJam(expireTick, energyDisruptor, energyScrambler, shieldBreaker);
		}
	}

	public static long getJamEndTick(Level level, Vec3 position) {
		return getJamInfo(level, position).endTick();
	}

	public static JamInfo getJamInfo(Level level, Vec3 position) {
		List<JamArea> areas = JAMS.get(level);
		if (areas == null || areas.isEmpty()) {
			return JamInfo.EMPTY;
		}

		long gameTime = level.getGameTime();
		// -1 means no live jam covers the point and matches JamInfo.EMPTY, so callers can test
		// endTick > gameTime in every case.
		long endTick = -1L;
		boolean energyDisruptor = false;
		boolean energyScrambler = false;
		boolean shieldBreaker = false;
		Iterator<JamArea> iterator = areas.iterator();
		while (iterator.hasNext()) {
			JamArea area = iterator.next();
			// Expired areas are removed whether or not they contain the queried point, so any
			// query cleans the whole list for that level.
			if (gameTime >= area.expireTick()) {
				iterator.remove();
				continue;
			}
			if (isInside(area.center(), area.radius(), position)) {
				// Example: areas expiring at 1200 and 1500 that both contain the point give
				// endTick 1500. Each flag is set if any one containing area has it.
				if (area.expireTick() > endTick) {
					endTick = area.expireTick();
				}
				energyDisruptor = energyDisruptor || area.energyDisruptor();
				energyScrambler = energyScrambler || area.energyScrambler();
				shieldBreaker = shieldBreaker || area.shieldBreaker();
			}
		}

		// Drops the level key once every jam has expired, so the map keeps no empty lists.
		if (areas.isEmpty()) {
			JAMS.remove(level);
		}

		return new JamInfo(endTick, energyDisruptor, energyScrambler, shieldBreaker);
	}

	public static boolean isJammed(Level level, Vec3 position) {
		List<JamArea> areas = JAMS.get(level);
		if (areas == null || areas.isEmpty()) {
			return false;
		}

		// endTick is either -1 or the expiry of an area that getJamInfo has just confirmed is
		// still live. The comparison is therefore true exactly when some live area contains the
		// point.
		return getJamEndTick(level, position) > level.getGameTime();
	}

	private static boolean isInside(Vec3 center, int radius, Vec3 position) {
		// Squared distances avoid a square root, and points on the sphere's surface count as
		// inside.
		return center.distanceToSqr(position) <= radius * radius;
	}

	private static boolean jamReachesShield(Vec3 center, int radius, ActiveShield shield) {
		AABB bounds = shield.bounds();
		// Per-axis gap from the sphere center to the box, which is zero when the center lies
		// within that axis range. Example: box x from 10 to 20 and center x 25 give dx 5.
		double dx = Math.max(Math.max(bounds.minX - center.x, 0.0D), center.x - bounds.maxX);
		double dy = Math.max(Math.max(bounds.minY - center.y, 0.0D), center.y - bounds.maxY);
		double dz = Math.max(Math.max(bounds.minZ - center.z, 0.0D), center.z - bounds.maxZ);
		return dx * dx + dy * dy + dz * dz <= radius * radius;
	}

	private record JamArea(Vec3 center, int radius, long expireTick, boolean energyDisruptor, boolean energyScrambler, boolean shieldBreaker) {
	}

	public record JamInfo(long endTick, boolean energyDisruptor, boolean energyScrambler, boolean shieldBreaker) {
		public static final JamInfo EMPTY = new JamInfo(-1L, false, false, false);
	}
}
