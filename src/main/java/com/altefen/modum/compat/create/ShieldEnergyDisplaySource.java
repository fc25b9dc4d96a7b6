/*
 * Turns a Kalkan block entity's durability into display-link text. It picks a shorter or longer
 * form to fit the target's row and column counts, and shows a warning marker instead of numbers
 * while the radar is jammed.
 */
package com.altefen.modum.compat.create;

import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ShieldEnergyDisplaySource extends DisplaySource {
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        BlockEntity source = context.getSourceBlockEntity();
        if (!(source instanceof KalkanBlockEntity shield)) {
            return EMPTY;
        }

        int energy = shield.getDurability();
        // Clamped to at least 1 so the percent division never divides by zero; energyText also
        // shows this clamped value.
        int maxEnergy = Math.max(1, shield.getMaxDurability());
        // Example: 75 of 300 gives 7500 / 300 = 25.0, rounded to 25, shown as "25%".
        int percent = Math.round((energy * 100.0F) / maxEnergy);
        boolean radarJammed = shield.isRadarJammed();
        String percentText = percent + "%";
        String energyText = energy + "/" + maxEnergy;
        // A negative column count becomes 0, which no narrow-width branch accepts, so it reaches
        // the full sentence.
        int maxColumns = Math.max(0, stats.maxColumns());

        if (radarJammed) {
            if (maxColumns > 0 && maxColumns < 8) {
                return List.of(Component.literal("!!"));
            }
            return List.of(Component.literal("Shield !!"));
        }

        // The two-line form is used only on multi-row targets 8 to 15 columns wide. It is checked
        // before the single-line cases, so it wins over the 7–13 width branch.
        if (stats.maxRows() > 1 && maxColumns >= 8 && maxColumns < 16) {
            return List.of(
                Component.literal("Shield"),
                Component.literal(energyText)
            );
        }

        // Widths 1–6 show only the percent and 7–13 show energy/max. Widths of 14 or more, or 0,
        // get the full line.
        if (maxColumns > 0 && maxColumns < 7) {
            return List.of(Component.literal(percentText));
        }

        if (maxColumns > 0 && maxColumns < 14) {
            return List.of(Component.literal(energyText));
        }

        return List.of(Component.literal("Shield: " + energy + " / " + maxEnergy + " "));
    }

    @Override
    public int getPassiveRefreshTicks() {
        // Twenty ticks, one second at Minecraft's standard tick rate.
        return 20;
    }

    @Override
    protected String getTranslationKey() {
        return "shield_energy";
    }
}
