/*
 * Defines the fixed set of upgrade kinds, each tagged as fitting a shield or a radar and keyed by
 * a string id from which its texture path and translation keys are built. Lookup tables are built
 * once when the class loads: one maps ids back to constants, and two lists split the constants by
 * target.
 */
package com.altefen.modum.upgrade;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public enum ShieldUpgrade {
    FIELD_EXPANDER("field_expander", Target.SHIELD),
    FLUX_ACCELERATOR("flux_accelerator", Target.SHIELD),
    IMPACT_DAMPENER("impact_dampener", Target.SHIELD),
    ENERGY_CAPACITOR("energy_capacitor", Target.SHIELD),
    REGENERATION_CORE("regeneration_core", Target.SHIELD),
    SHOCK_BARRIER("shock_barrier", Target.SHIELD),
    SIGNAL_GUARD("signal_guard", Target.SHIELD),
    EMERGENCY_RESERVE("emergency_reserve", Target.SHIELD),
    LONG_RANGE_ANTENNA("long_range_antenna", Target.RADAR),
    COOLDOWN_MODULE("cooldown_module", Target.RADAR),
    SIGNAL_AMPLIFIER("signal_amplifier", Target.RADAR),
    ENERGY_DISRUPTOR("energy_disruptor", Target.RADAR),
    ENERGY_SCRAMBLER("energy_scrambler", Target.RADAR),
    SHIELD_BREAKER("shield_breaker", Target.RADAR);

    /**
     * Collectors.toUnmodifiableMap throws on a duplicate key, so every id must stay unique or
     * class initialization fails.
     */
    private static final Map<String, ShieldUpgrade> BY_ID = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(ShieldUpgrade::id, Function.identity()));
    /**
     * Both lists keep declaration order and are unmodifiable, so callers can share them.
     */
    private static final List<ShieldUpgrade> SHIELD_UPGRADES = Arrays.stream(values())
            .filter(ShieldUpgrade::isShieldUpgrade)
            .toList();
    private static final List<ShieldUpgrade> RADAR_UPGRADES = Arrays.stream(values())
            .filter(ShieldUpgrade::isRadarUpgrade)
            .toList();

    private final String id;
    private final Target target;
    private final ResourceLocation texture;

    ShieldUpgrade(String id, Target target) {
        this.id = id;
        this.target = target;
        // Built once per constant, so "shock_barrier" gives
        // shieldgrid:textures/upgrade/shock_barrier.png.
        this.texture = ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/upgrade/" + id + ".png");
    }

    public String id() {
        return id;
    }

    public Target target() {
        return target;
    }

    public boolean isShieldUpgrade() {
        return target == Target.SHIELD;
    }

    public boolean isRadarUpgrade() {
        return target == Target.RADAR;
    }

    public String translationKey() {
        return "upgrade.shieldgrid." + id;
    }

    /**
     * For example, "upgrade.shieldgrid.signal_guard.desc".
     */
    public String descriptionKey() {
        return translationKey() + ".desc";
    }

    public ResourceLocation texture() {
        return texture;
    }

    /**
     * Takes the upper-cased first letter of each underscore-separated word, so
     * "long_range_antenna" gives "LRA".
     */
    public String shortCode() {
        String[] parts = id.split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // A doubled, leading or trailing underscore leaves an empty part, and substring(0, 1)
            // would throw on it.
            if (!part.isBlank()) {
                builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            }
        }
        return builder.toString();
    }

    @Nullable
    public static ShieldUpgrade byId(String id) {
        return BY_ID.get(id);
    }

    public static List<ShieldUpgrade> shieldUpgrades() {
        return SHIELD_UPGRADES;
    }

    public static List<ShieldUpgrade> radarUpgrades() {
        return RADAR_UPGRADES;
    }

    public enum Target {
        SHIELD,
        RADAR
    }
}
