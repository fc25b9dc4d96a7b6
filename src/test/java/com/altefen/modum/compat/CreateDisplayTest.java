/*
 * Checks how a Create display link reads a shield controller. A box shield is built with 40 energy
 * and ticked until active, then the lines read back for several target sizes are compared. After
 * that, a powered radar nearby makes the shield report as jammed. The helper turns each read line
 * into plain text so that whole lists of strings can be compared.
 */
package com.altefen.modum.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLink;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class CreateDisplayTest {
    private static List<String> shown(ServerLevel level, BlockPos pos, int rows, int columns) {
        return DisplayLink.read(level, pos, new DisplayTargetStats(rows, columns)).stream()
                .map(MutableComponent::getString).toList();
    }

    @Test
    void displayLinkShowsShieldEnergyInTheLayoutThatFitsAndJamWarning() {
        StandInLauncher game = GameTestSupport.game();
        ServerLevel level = game.level();
        ServerPlayer player = game.addPlayer("DisplayLinker");
        BlockPos pos = new BlockPos(3000, 80, 3000);
        KalkanBlockEntity shield = CompatShields.build(player, pos, 40);
        game.tick(2);
        assertTrue(shield.isShieldActive());
        // an iron shield holds 100, so its energy is also its percentage
        int energy = shield.getDurability();
        // The layout follows the target size. At 5 columns only the percentage fits and at 10 the
        // "energy/100" form. With 4 rows a separate "Shield" title line is added, and at 20
        // columns the full labelled line with a trailing space appears.
        assertEquals(List.of(energy + "%"), shown(level, pos, 1, 5));
        assertEquals(List.of(energy + "/100"), shown(level, pos, 1, 10));
        assertEquals(List.of("Shield", energy + "/100"), shown(level, pos, 4, 10));
        assertEquals(List.of("Shield: " + energy + " / 100 "), shown(level, pos, 1, 20));

        // a radar powered nearby jams the shield
        BlockPos radar = pos.offset(0, 0, 6);
        level.setBlock(radar.below(), Blocks.STONE.defaultBlockState(), 3);
        GameTestSupport.place(player, ShieldGridMod.SHIELD_RADAR_ITEM.get(), radar);
        game.tick(1);
        // Power goes to the block above the radar, one tick after placing it, and two more ticks
        // pass before the jam is checked.
        level.setRedstonePower(radar.above(), 15);
        game.tick(2);
        assertTrue(shield.isRadarJammed());
        // Once jammed, the energy figure is replaced by the warning at both widths, even at the
        // width that showed the full line before.
        assertEquals(List.of("Shield !!"), shown(level, pos, 1, 20));
        assertEquals(List.of("!!"), shown(level, pos, 1, 5));
    }
}
