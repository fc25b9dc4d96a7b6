/*
 * Defines three shield tiers and reads each tier's size, energy and recharge seconds from the
 * server config on every call, so config changes apply without caching. The other block counts and
 * tick counts are derived from those values. fromBlock and fromItem map a registry id to a tier,
 * and every unrecognised id falls back to TIER_1.
 */
package com.altefen.modum.shield;

import com.altefen.modum.config.ModumConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public enum ShieldTier {
    TIER_1,
    TIER_2,
    TIER_3;

    public int getSize() {
        return ModumConfig.SERVER.tierSize(this);
    }

    /**
     * Integer division, so an odd size rounds down: size 7 gives 3, the same as size 6.
     */
    public int getHalfExtent() {
        return getSize() / 2;
    }

    public int getMaxDurability() {
        return ModumConfig.SERVER.tierEnergy(this);
    }

    public int getRechargeSeconds() {
        return ModumConfig.SERVER.tierRechargeSeconds(this);
    }

    public int getRechargeTicks() {
        // Uses 20 ticks per second, so 15 seconds gives 300 ticks.
        return getRechargeSeconds() * 20;
    }

    public int getSearchRange() {
        // Reaches two blocks past the half extent, so size 7 gives 3 + 2 = 5.
        return getHalfExtent() + 2;
    }

    /**
     * Recomputed from the current config on every call; the starting value of 0 is what an empty
     * loop would return.
     */
    public static int maxSearchRange() {
        int max = 0;
        for (ShieldTier tier : values()) {
            max = Math.max(max, tier.getSearchRange());
        }
        return max;
    }

    public static ShieldTier fromBlock(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // Any id outside the shieldgrid namespace is TIER_1, and so is any unknown path inside
        // that namespace.
        if (!"shieldgrid".equals(id.getNamespace())) {
            return TIER_1;
        }
        return switch (id.getPath()) {
            case "diamond_shield_grid" -> TIER_2;
            case "netherite_shield_grid" -> TIER_3;
            default -> TIER_1;
        };
    }

    /**
     * Uses the same path-to-tier mapping as fromBlock, but looks the id up in the item registry.
     */
    public static ShieldTier fromItem(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (!"shieldgrid".equals(id.getNamespace())) {
            return TIER_1;
        }
        return switch (id.getPath()) {
            case "diamond_shield_grid" -> TIER_2;
            case "netherite_shield_grid" -> TIER_3;
            default -> TIER_1;
        };
    }
}
