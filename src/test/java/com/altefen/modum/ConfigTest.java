/*
 * Writes a custom server config, reloads it and checks that tier sizes, energy, recharge time and
 * damage values follow it. It also checks that an out-of-range entry and an absent key keep their
 * defaults, and that restoring the file brings the defaults back.
 */
package com.altefen.modum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.altefen.modum.config.ModumConfig;
import com.altefen.modum.shield.ShieldTier;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void serverTomlSetsTierAndDamageValuesAndOutOfRangeFallsBack() throws Exception {
        StandInLauncher game = GameTestSupport.game();
        Path file = game.runDir.resolve("shieldgrid-server.toml");
        // The original text is saved so the finally block can restore it, which keeps later tests
        // on default values.
        String defaults = Files.readString(file);
        try {
            Files.writeString(file, """
                    [projectiles]
                    arrow_max = 9
                    trident = 5000
                    [explosions]
                    creeper = 44
                    [shields.tier_1_iron]
                    size = 11
                    max_energy = 250
                    recharge_seconds = 30
                    """);
            game.reloadConfigs();

            assertEquals(11, ShieldTier.TIER_1.getSize());
            assertEquals(250, ShieldTier.TIER_1.getMaxDurability());
            // The config gives seconds and the tier reports ticks: 30 seconds × 20 ticks = 600.
            assertEquals(30 * 20, ShieldTier.TIER_1.getRechargeTicks());
            assertEquals(9, ModumConfig.SERVER.arrowMax());
            assertEquals(44, ModumConfig.SERVER.creeper());
            // 5000 is outside 0..1000: the default stands
            assertEquals(20, ModumConfig.SERVER.trident());
            // a key left out keeps its default
            assertEquals(22, ShieldTier.TIER_2.getSize());
        } finally {
            Files.writeString(file, defaults);
            game.reloadConfigs();
        }
        // Once the saved file is reloaded, tier 1 size is back to its default of 9.
        assertEquals(9, ShieldTier.TIER_1.getSize());
    }
}
