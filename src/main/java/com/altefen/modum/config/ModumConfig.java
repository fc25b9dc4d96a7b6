/*
 * Declares the mod's server-side configuration. A static initializer builds one ModConfigSpec
 * together with its Server holder, and the Server constructor registers every entry under
 * projectile, explosion and per-tier shield sections. When the config system fires a load or
 * reload event for this spec, onLoad calls bake, which copies each live value into a plain field.
 * The rest of the mod reads those cached fields through Server's getters and tier lookup methods,
 * so a new value is seen only after a bake. Before the first bake, the getters return field
 * initializers that match the declared defaults.
 */
package com.altefen.modum.config;

import com.altefen.modum.shield.ShieldTier;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static state and is never instantiated; SPEC and SERVER are set once when the class
 * initializes.
 */
public final class ModumConfig {
    /**
     * The spec built alongside SERVER; onLoad matches events against this exact instance by
     * reference, not by content.
     */
    public static final ModConfigSpec SPEC;
    public static final Server SERVER;

    static {
        // configure calls the Server constructor with a fresh builder so it can define every
        // entry, then builds the spec and returns both as a pair. SERVER and SPEC must come from
        // the same pair, because the handles inside SERVER belong to that spec.
        Pair<Server, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Server::new);
        SERVER = pair.getLeft();
        SPEC = pair.getRight();
    }

    private ModumConfig() {
    }

    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        // Events for any other mod config carry a different spec object, so this reference check
        // returns before any value is read.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        // Only loading and reloading refresh the cache; any other ModConfigEvent subtype, such as
        // unloading, leaves the last baked values in place.
        if (event instanceof ModConfigEvent.Loading || event instanceof ModConfigEvent.Reloading) {
            SERVER.bake();
        }
    }

    /**
     * Pairs each config entry handle with a cached copy; the handles read the config, while
     * callers see only the cached fields.
     */
    public static final class Server {
        /**
         * Handles returned by defineInRange. Calling get on one reads the current config value,
         * which bake does once per load or reload.
         */
        public final ModConfigSpec.IntValue arrowMin;
        public final ModConfigSpec.IntValue arrowMax;
        public final ModConfigSpec.IntValue powerArrowMin;
        public final ModConfigSpec.IntValue powerArrowMax;
        public final ModConfigSpec.IntValue trident;
        public final ModConfigSpec.IntValue egg;
        public final ModConfigSpec.IntValue enderPearl;
        public final ModConfigSpec.IntValue windCharge;
        public final ModConfigSpec.IntValue potion;
        public final ModConfigSpec.IntValue fishingRod;
        public final ModConfigSpec.IntValue witherSkull;
        public final ModConfigSpec.IntValue ghastFireball;
        public final ModConfigSpec.IntValue defaultProjectile;

        public final ModConfigSpec.IntValue tntClose;
        public final ModConfigSpec.IntValue tntFarMin;
        public final ModConfigSpec.IntValue tntFarMax;
        public final ModConfigSpec.DoubleValue tntCloseDistance;
        public final ModConfigSpec.IntValue creeper;
        public final ModConfigSpec.IntValue chargedCreeper;
        public final ModConfigSpec.IntValue defaultExplosion;

        public final ModConfigSpec.IntValue tier1Size;
        public final ModConfigSpec.IntValue tier1Energy;
        public final ModConfigSpec.IntValue tier1RechargeSeconds;
        public final ModConfigSpec.IntValue tier2Size;
        public final ModConfigSpec.IntValue tier2Energy;
        public final ModConfigSpec.IntValue tier2RechargeSeconds;
        public final ModConfigSpec.IntValue tier3Size;
        public final ModConfigSpec.IntValue tier3Energy;
        public final ModConfigSpec.IntValue tier3RechargeSeconds;

        // Cached copies of the config values, refreshed by bake() on load and reload
        private int arrowMinValue = 2;
        private int arrowMaxValue = 6;
        private int powerArrowMinValue = 8;
        private int powerArrowMaxValue = 12;
        private int tridentValue = 20;
        private int eggValue = 1;
        private int enderPearlValue = 0;
        private int windChargeValue = 5;
        private int potionValue = 10;
        private int fishingRodValue = 0;
        private int witherSkullValue = 30;
        private int ghastFireballValue = 25;
        private int defaultProjectileValue = 1;

        /**
         * Explosion defaults, each equal to the default passed to its matching defineInRange call
         * in the constructor.
         */
        private int tntCloseValue = 50;
        private int tntFarMinValue = 20;
        private int tntFarMaxValue = 35;
        private double tntCloseDistanceValue = 4.0;
        private int creeperValue = 40;
        private int chargedCreeperValue = 75;
        private int defaultExplosionValue = 1;

        /**
         * Tier defaults match the constructor's defaults (9, 100 and 120 for tier 1), so the tier
         * methods give usable numbers even if they run before the first bake.
         */
        private int tier1SizeValue = 9;
        private int tier1EnergyValue = 100;
        private int tier1RechargeSecondsValue = 120;
        private int tier2SizeValue = 22;
        private int tier2EnergyValue = 500;
        private int tier2RechargeSecondsValue = 120;
        private int tier3SizeValue = 32;
        private int tier3EnergyValue = 1000;
        private int tier3RechargeSecondsValue = 120;

        /**
         * Each push opens a TOML section and each pop closes it, so pushes and pops must pair up
         * in order. Keys such as default and size appear more than once, which works only because
         * each copy sits in a different section. Every defineInRange takes a key, a default, a
         * minimum and a maximum, and the spec checks stored values against that range.
         */
        Server(final ModConfigSpec.Builder builder) {
            builder.comment("ShieldGrid server settings. File: config/shieldgrid-server.toml");
            builder.push("projectiles");
            arrowMin = builder.comment("Normal arrow minimum shield damage at long range.").defineInRange("arrow_min", 2, 0, 1000);
            arrowMax = builder.comment("Normal arrow maximum shield damage at close range.").defineInRange("arrow_max", 6, 0, 1000);
            powerArrowMin = builder.comment("Power bow arrow minimum shield damage at long range.").defineInRange("power_arrow_min", 8, 0, 1000);
            powerArrowMax = builder.comment("Power bow arrow maximum shield damage at close range.").defineInRange("power_arrow_max", 12, 0, 1000);
            trident = builder.comment("Fixed shield damage from thrown tridents.").defineInRange("trident", 20, 0, 1000);
            egg = builder.comment("Shield damage from thrown eggs.").defineInRange("egg", 1, 0, 1000);
            enderPearl = builder.comment("Shield damage from ender pearls.").defineInRange("ender_pearl", 0, 0, 1000);
            windCharge = builder.comment("Shield damage from wind charges.").defineInRange("wind_charge", 5, 0, 1000);
            potion = builder.comment("Shield damage from thrown potions.").defineInRange("potion", 10, 0, 1000);
            fishingRod = builder.comment("Shield damage from fishing hooks.").defineInRange("fishing_rod", 0, 0, 1000);
            witherSkull = builder.comment("Shield damage from wither skulls.").defineInRange("wither_skull", 30, 0, 1000);
            ghastFireball = builder.comment("Shield damage from ghast fireballs.").defineInRange("ghast_fireball", 25, 0, 1000);
            defaultProjectile = builder.comment("Shield damage from unlisted projectiles.").defineInRange("default", 1, 0, 1000);
            builder.pop();

            // The explosions section reuses the key default; it is a separate entry from
            // projectiles.default, with its own handle and cache.
            builder.push("explosions");
            tntClose = builder.comment("Shield damage from close TNT explosions.").defineInRange("tnt_close", 50, 0, 1000);
            tntFarMin = builder.comment("Minimum shield damage from distant TNT explosions.").defineInRange("tnt_far_min", 20, 0, 1000);
            tntFarMax = builder.comment("Maximum shield damage from distant TNT explosions.").defineInRange("tnt_far_max", 35, 0, 1000);
            // The only double entry: a distance in blocks from 0.0 to 32.0, defaulting to 4.0.
            tntCloseDistance = builder.comment("Distance in blocks for TNT to count as close.").defineInRange("tnt_close_distance", 4.0, 0.0D, 32.0D);
            creeper = builder.comment("Shield damage from creeper explosions.").defineInRange("creeper", 40, 0, 1000);
            chargedCreeper = builder.comment("Shield damage from charged creeper explosions.").defineInRange("charged_creeper", 75, 0, 1000);
            defaultExplosion = builder.comment("Shield damage from unlisted explosions.").defineInRange("default", 1, 0, 1000);
            builder.pop();

            // Shield entries nest one level deeper, for example shields.tier_1_iron.size, which is
            // why two pops close the section at the end.
            builder.push("shields");
            builder.push("tier_1_iron");
            // Size cannot drop below 3, and the energy and recharge entries have a minimum of 1,
            // so those values are always positive once baked.
            tier1Size = builder.comment("Iron shield protection size (NxNxN).").defineInRange("size", 9, 3, 128);
            tier1Energy = builder.comment("Iron shield maximum energy.").defineInRange("max_energy", 100, 1, 100000);
            tier1RechargeSeconds = builder.comment("Iron shield offline recharge time in seconds.").defineInRange("recharge_seconds", 120, 1, 3600);
            builder.pop();
            builder.push("tier_2_diamond");
            tier2Size = builder.comment("Diamond shield protection size (NxNxN).").defineInRange("size", 22, 3, 128);
            tier2Energy = builder.comment("Diamond shield maximum energy.").defineInRange("max_energy", 500, 1, 100000);
            tier2RechargeSeconds = builder.comment("Diamond shield offline recharge time in seconds.").defineInRange("recharge_seconds", 120, 1, 3600);
            builder.pop();
            builder.push("tier_3_netherite");
            tier3Size = builder.comment("Netherite shield protection size (NxNxN).").defineInRange("size", 32, 3, 128);
            tier3Energy = builder.comment("Netherite shield maximum energy.").defineInRange("max_energy", 1000, 1, 100000);
            tier3RechargeSeconds = builder.comment("Netherite shield offline recharge time in seconds.").defineInRange("recharge_seconds", 120, 1, 3600);
            builder.pop();
            builder.pop();
        }

        /**
         * Copies each of the 29 handles into its cached field; in the code shown it is called only
         * from onLoad. A new entry needs a line here too, or its getter keeps returning the
         * initializer default after every load.
         */
        void bake() {
            arrowMinValue = arrowMin.get();
            arrowMaxValue = arrowMax.get();
            powerArrowMinValue = powerArrowMin.get();
            powerArrowMaxValue = powerArrowMax.get();
            tridentValue = trident.get();
            eggValue = egg.get();
            enderPearlValue = enderPearl.get();
            windChargeValue = windCharge.get();
            potionValue = potion.get();
            fishingRodValue = fishingRod.get();
            witherSkullValue = witherSkull.get();
            ghastFireballValue = ghastFireball.get();
            defaultProjectileValue = defaultProjectile.get();
            tntCloseValue = tntClose.get();
            tntFarMinValue = tntFarMin.get();
            tntFarMaxValue = tntFarMax.get();
            tntCloseDistanceValue = tntCloseDistance.get();
            creeperValue = creeper.get();
            chargedCreeperValue = chargedCreeper.get();
            defaultExplosionValue = defaultExplosion.get();
            tier1SizeValue = tier1Size.get();
            tier1EnergyValue = tier1Energy.get();
            tier1RechargeSecondsValue = tier1RechargeSeconds.get();
            tier2SizeValue = tier2Size.get();
            tier2EnergyValue = tier2Energy.get();
            tier2RechargeSecondsValue = tier2RechargeSeconds.get();
            tier3SizeValue = tier3Size.get();
            tier3EnergyValue = tier3Energy.get();
            tier3RechargeSecondsValue = tier3RechargeSeconds.get();
        }

        /**
         * Any tier other than TIER_2 and TIER_3 falls through to the default branch and gets tier
         * 1's value. With defaults, TIER_3 yields 32 and TIER_1 yields 9.
         */
        public int tierSize(final ShieldTier tier) {
            return switch (tier) {
                case TIER_2 -> tier2SizeValue;
                case TIER_3 -> tier3SizeValue;
                default -> tier1SizeValue;
            };
        }

        /**
         * Same mapping as tierSize; with defaults, TIER_2 gives 500 and TIER_1 gives 100.
         */
        public int tierEnergy(final ShieldTier tier) {
            return switch (tier) {
                case TIER_2 -> tier2EnergyValue;
                case TIER_3 -> tier3EnergyValue;
                default -> tier1EnergyValue;
            };
        }

        /**
         * Same mapping again; all three tiers default to 120 seconds, so they differ only after a
         * config edit.
         */
        public int tierRechargeSeconds(final ShieldTier tier) {
            return switch (tier) {
                case TIER_2 -> tier2RechargeSecondsValue;
                case TIER_3 -> tier3RechargeSecondsValue;
                default -> tier1RechargeSecondsValue;
            };
        }

        /**
         * Plain reads of the baked fields that never touch the handles, so they return the values
         * from the latest bake. Per-tier values have no getters here and are read through the
         * three tier methods above.
         */
        public int arrowMin() { return arrowMinValue; }
        public int arrowMax() { return arrowMaxValue; }
        public int powerArrowMin() { return powerArrowMinValue; }
        public int powerArrowMax() { return powerArrowMaxValue; }
        public int trident() { return tridentValue; }
        public int egg() { return eggValue; }
        public int enderPearl() { return enderPearlValue; }
        public int windCharge() { return windChargeValue; }
        public int potion() { return potionValue; }
        public int fishingRod() { return fishingRodValue; }
        public int witherSkull() { return witherSkullValue; }
        public int ghastFireball() { return ghastFireballValue; }
        public int defaultProjectile() { return defaultProjectileValue; }
        /**
         * TNT has a fixed close value and a far range; the close distance getter below gives the
         * threshold in blocks between them.
         */
        public int tntClose() { return tntCloseValue; }
        public int tntFarMin() { return tntFarMinValue; }
        public int tntFarMax() { return tntFarMaxValue; }
        /**
         * The only non-int getter, matching the one double entry.
         */
        public double tntCloseDistance() { return tntCloseDistanceValue; }
        public int creeper() { return creeperValue; }
        public int chargedCreeper() { return chargedCreeperValue; }
        /**
         * Default explosion value, used for explosions the other entries do not list; 1 unless the
         * config changes it.
         */
        public int defaultExplosion() { return defaultExplosionValue; }
    }
}
