/*
 * Converts a projectile or explosion that meets a shield into an integer durability cost taken
 * from the server config. Projectile costs are picked by entity type in a fixed order, and TNT and
 * arrows are scaled by how close the hit lands to the shield center. Explosion costs depend on the
 * blast's direct source entity, and TNT is scaled by the distance from the blast to the shield
 * center. Both scalings use distanceFactor, which turns a distance into a 0..1 weight for
 * Mth.lerp. The BlockPos overloads wrap the position in an ActiveShield centered on that block.
 */
package com.altefen.modum.shield;

import com.altefen.modum.compat.createbigcannons.CreateBigCannonsCompat;
import com.altefen.modum.config.ModumConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ShieldDurability {
    private ShieldDurability() {
    }

    /**
     * Wraps the block position in an ActiveShield centered on the block, so callers that only have
     * a position take the same path as the main overload.
     */
    public static int projectileDamage(Entity projectile, Vec3 hitPosition, BlockPos shieldPos, int shieldSize, Level level) {
        return projectileDamage(projectile, hitPosition, new ActiveShield(shieldPos, Vec3.atCenterOf(shieldPos), shieldSize), level);
    }

    /**
     * The first matching check wins, so subclasses must be tested before broader types such as
     * AbstractArrow.
     */
    public static int projectileDamage(Entity projectile, Vec3 hitPosition, ActiveShield shield, Level level) {
        var config = ModumConfig.SERVER;
        // A result of zero or less means the compat layer has no value for this entity, and the
        // vanilla checks run instead.
        int createBigCannonsDamage = CreateBigCannonsCompat.projectileShieldDamage(projectile);
        if (createBigCannonsDamage > 0) {
            return createBigCannonsDamage;
        }

        // Tridents extend AbstractArrow, so this check must stay above the arrow branch or
        // tridents would be priced as arrows.
        if (projectile instanceof ThrownTrident) {
            return config.trident();
        }

        if (projectile instanceof ThrownEnderpearl) {
            return config.enderPearl();
        }

        if (projectile instanceof FishingHook) {
            return config.fishingRod();
        }

        if (projectile instanceof ThrownEgg) {
            return config.egg();
        }

        if (projectile instanceof ThrownPotion) {
            return config.potion();
        }

        if (projectile instanceof AbstractWindCharge) {
            return config.windCharge();
        }

        if (projectile instanceof WitherSkull) {
            return config.witherSkull();
        }

        if (projectile instanceof LargeFireball) {
            return config.ghastFireball();
        }

        if (projectile instanceof PrimedTnt) {
            // TNT hitting as a projectile reuses the explosion config, ranging from tntFarMin at
            // the edge of reach up to tntClose at the center.
            return scaleMinMax(config.tntFarMin(), config.tntClose(), hitPosition, shield.center(), shield.size());
        }

        if (projectile instanceof AbstractArrow arrow) {
            // The weapon is read from the arrow itself, and any Power level above zero selects the
            // stronger range.
            if (isPowerBowArrow(arrow, level)) {
                return scaleMinMax(config.powerArrowMin(), config.powerArrowMax(), hitPosition, shield.center(), shield.size());
            }

            if (arrow instanceof Arrow) {
                return scaleMinMax(config.arrowMin(), config.arrowMax(), hitPosition, shield.center(), shield.size());
            }

            // Arrow subtypes other than plain Arrow use the same arrowMin to arrowMax range.
            return scaleMinMax(config.arrowMin(), config.arrowMax(), hitPosition, shield.center(), shield.size());
        }

        // Projectiles not listed above get a flat cost with no distance scaling.
        return config.defaultProjectile();
    }

    public static int explosionDamage(Explosion explosion, BlockPos shieldPos, int shieldSize) {
        return explosionDamage(explosion, new ActiveShield(shieldPos, Vec3.atCenterOf(shieldPos), shieldSize));
    }

    /**
     * Distance runs from the blast center to the shield center, not to the point where the blast
     * meets the boundary.
     */
    public static int explosionDamage(Explosion explosion, ActiveShield shield) {
        var config = ModumConfig.SERVER;
        Entity source = explosion.getDirectSourceEntity();
        double distance = explosion.center().distanceTo(shield.center());

        if (source instanceof PrimedTnt) {
            // Within tntCloseDistance the full close cost applies with no interpolation.
            if (distance <= config.tntCloseDistance()) {
                return config.tntClose();
            }

            // The falloff reach grows with blast radius and shield size. For example, radius 4 and
            // size 16 give 4 + 8 + 6 = 18; a blast 9 blocks away then has factor 0.5 and costs
            // halfway between tntFarMin and tntFarMax.
            double farRange = explosion.radius() + shield.size() / 2.0D + 6.0D;
            float factor = distanceFactor(distance, farRange);
            return Math.round(Mth.lerp(factor, config.tntFarMin(), config.tntFarMax()));
        }

        if (source instanceof Creeper creeper) {
            return creeper.isPowered() ? config.chargedCreeper() : config.creeper();
        }

        // Any other source, including a null direct source entity, gets the flat default cost.
        return config.defaultExplosion();
    }

    /**
     * True only when the arrow carries a non-empty weapon stack whose Power level is above zero;
     * the enchantment holder is resolved through the level's registry lookups, which throw if the
     * entry is absent.
     */
    private static boolean isPowerBowArrow(AbstractArrow arrow, Level level) {
        ItemStack weapon = arrow.getWeaponItem();
        if (weapon == null || weapon.isEmpty()) {
            return false;
        }

        HolderLookup.RegistryLookup<Enchantment> enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        return EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(Enchantments.POWER), weapon) > 0;
    }

    /**
     * Interpolates from min at the edge of reach to max at the center. If min is not below max,
     * max is returned with no scaling.
     */
    private static int scaleMinMax(int min, int max, Vec3 hitPosition, Vec3 shieldCenter, int shieldSize) {
        if (min >= max) {
            return max;
        }

        double distance = hitPosition.distanceTo(shieldCenter);
        // shieldSize / 2 is integer division, so odd sizes round down: size 5 gives 2 + 2 = 4
        // blocks of reach.
        double maxDistance = shieldSize / 2 + 2.0D;
        float factor = distanceFactor(distance, maxDistance);
        // Example: reach 4 and a hit 1 block from center give factor 0.75; with min 2 and max 10
        // that is round(2 + 0.75 * 8) = 8.
        return Math.round(Mth.lerp(factor, min, max));
    }

    // 1 at the center, falling linearly to 0 at maxDistance and beyond.
    private static float distanceFactor(double distance, double maxDistance) {
        // Prevents division by zero: a reach of zero or less treats every hit as central.
        if (maxDistance <= 0.0D) {
            return 1.0F;
        }

        return (float)Mth.clamp(1.0D - distance / maxDistance, 0.0D, 1.0D);
    }
}
