/*
 * Keeps per-level maps of radar block entities by position, and per-dimension maps of cooldown end
 * ticks that outlive the block entities. unregister, and the pruning in hasRadarNear, save a
 * departing radar's cooldown. register restores a saved cooldown when it is still running and
 * later than the radar's own. The cooldown map is keyed by dimension key in a plain HashMap, so it
 * does not depend on a particular Level object.
 */
package com.altefen.modum.shield;

import com.altefen.modum.block.entity.ShieldRadarBlockEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ShieldRadarRegistry {
	private static final Map<Level, Map<BlockPos, ShieldRadarBlockEntity>> RADARS = new WeakHashMap<>();
	private static final Map<ResourceKey<Level>, Map<BlockPos, Long>> COOLDOWNS = new HashMap<>();

	private ShieldRadarRegistry() {
	}

	public static void register(Level level, BlockPos pos, ShieldRadarBlockEntity radar) {
		if (level == null || pos == null || radar == null) {
			return;
		}

		// A radar registered at an already used position replaces the earlier entry.
		RADARS.computeIfAbsent(level, ignored -> new HashMap<>()).put(pos.immutable(), radar);
		long storedCooldown = getCooldownEndTick(level, pos);
		// Only a future end tick that is later than the radar's own is restored, so a longer
		// running cooldown is never shortened.
		if (storedCooldown > level.getGameTime() && storedCooldown > radar.getCooldownEndTick()) {
			radar.restoreCooldownEndTick(storedCooldown);
		}
	}

	public static void unregister(Level level, BlockPos pos) {
		Map<BlockPos, ShieldRadarBlockEntity> radars = RADARS.get(level);
		if (radars == null) {
			return;
		}
		ShieldRadarBlockEntity radar = radars.remove(pos);
		if (radar != null) {
			rememberCooldown(level, pos, radar.getCooldownEndTick());
		}
		if (radars.isEmpty()) {
			RADARS.remove(level);
		}
	}

	public static void rememberCooldown(Level level, BlockPos pos, long cooldownEndTick) {
		// End ticks at or before the current game time are not stored, since they are already
		// over.
		if (level == null || pos == null || cooldownEndTick <= level.getGameTime()) {
			return;
		}

		COOLDOWNS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>())
			.put(pos.immutable(), cooldownEndTick);
	}

	public static void clearCooldown(Level level, BlockPos pos) {
		Map<BlockPos, Long> cooldowns = COOLDOWNS.get(level.dimension());
		if (cooldowns == null) {
			return;
		}
		cooldowns.remove(pos);
		if (cooldowns.isEmpty()) {
			COOLDOWNS.remove(level.dimension());
		}
	}

	private static long getCooldownEndTick(Level level, BlockPos pos) {
		Map<BlockPos, Long> cooldowns = COOLDOWNS.get(level.dimension());
		if (cooldowns == null || cooldowns.isEmpty()) {
			return -1L;
		}

		Long endTick = cooldowns.get(pos);
		if (endTick == null) {
			return -1L;
		}
		// Expired entries are removed on read, along with the dimension key once its map is empty.
		if (endTick <= level.getGameTime()) {
			cooldowns.remove(pos);
			if (cooldowns.isEmpty()) {
				COOLDOWNS.remove(level.dimension());
			}
			return -1L;
		}
		return endTick;
	}

	public static boolean hasRadarNear(Level level, BlockPos pos, int radius, BlockPos ignoredPos) {
		Map<BlockPos, ShieldRadarBlockEntity> radars = RADARS.get(level);
		if (radars == null || radars.isEmpty()) {
			return false;
		}

		// radius is squared in int arithmetic before widening to double.
		double radiusSqr = radius * radius;
		Iterator<Map.Entry<BlockPos, ShieldRadarBlockEntity>> iterator = radars.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<BlockPos, ShieldRadarBlockEntity> entry = iterator.next();
			ShieldRadarBlockEntity radar = entry.getValue();
			BlockPos radarPos = entry.getKey();
			// Removed radars are pruned here, keeping their running cooldown so a later register
			// can restore it.
			if (radar == null || radar.isRemoved()) {
				if (radar != null) {
					rememberCooldown(level, radarPos, radar.getCooldownEndTick());
				}
				iterator.remove();
				continue;
			}
			if (ignoredPos != null && radarPos.equals(ignoredPos)) {
				continue;
			}
			// Squared block distance, with the boundary counted as near. An early true return
			// skips pruning of the remaining entries and of an empty level map.
			if (radarPos.distSqr(pos) <= radiusSqr) {
				return true;
			}
		}

		if (radars.isEmpty()) {
			RADARS.remove(level);
		}
		return false;
	}
}
