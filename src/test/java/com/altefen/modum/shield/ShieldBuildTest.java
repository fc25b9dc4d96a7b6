/*
 * Checks how a shield is assembled and switched. Each controller block (the plain controller and
 * the iron, diamond and netherite grids) turns on with a projector, a stabilizer and a charged
 * battery, registers in ShieldRegistry at its tier's size and knows its owner. The second test
 * covers what keeps a shield off or refuses it: a missing module, a field overlapping another,
 * redstone and a broken controller, along with range extenders. GameTestSupport's build, put and
 * chargedBattery place the blocks, and put's result tells whether a placement was accepted.
 */
package com.altefen.modum.shield;

import static com.altefen.modum.GameTestSupport.build;
import static com.altefen.modum.GameTestSupport.chargedBattery;
import static com.altefen.modum.GameTestSupport.game;
import static com.altefen.modum.GameTestSupport.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.block.ShieldRangeExtenderBlock;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.block.entity.ShieldBatteryBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class ShieldBuildTest {
    @Test
    void controllerAndEachGridTierWithProjectorStabilizerAndChargedBatteryTurnOn() {
        ServerLevel level = game().level();
        ServerPlayer owner = game().addPlayer("BuildOwner");
        ServerPlayer other = game().addPlayer("BuildOther");
        List<Block> blocks = List.of(ShieldGridMod.SHIELD_CONTROLLER.get(), ShieldGridMod.IRON_SHIELD_GRID.get(),
                ShieldGridMod.DIAMOND_SHIELD_GRID.get(), ShieldGridMod.NETHERITE_SHIELD_GRID.get());
        // tiers runs parallel to blocks; the controller and the iron grid are both TIER_1.
        List<ShieldTier> tiers = List.of(ShieldTier.TIER_1, ShieldTier.TIER_1, ShieldTier.TIER_2, ShieldTier.TIER_3);
        for (int i = 0; i < blocks.size(); i++) {
            // Shields stand 70 blocks apart, as a field reaching into another shield's is refused.
            BlockPos c = new BlockPos(1000 + 70 * i, 65, 0);
            KalkanBlockEntity shield = build(owner, blocks.get(i), c);
            // 25 ticks give each shield time to start, as in the second test.
            game().tick(25);

            assertTrue(level.getBlockState(c).getValue(KalkanBlock.ACTIVE));
            assertTrue(shield.isShieldActive());
            ActiveShield registered = ShieldRegistry.getActive(level, c);
            assertNotNull(registered);
            assertEquals(tiers.get(i).getSize(), registered.size());
            assertTrue(shield.isOwner(owner));
            assertFalse(shield.isOwner(other));
            // Less than 400 left in the battery north of the controller shows that the running
            // shield drew on it.
            assertTrue(((ShieldBatteryBlockEntity) level.getBlockEntity(c.north())).getStoredEnergy() < 400);
        }
    }

    @Test
    void modulesExtendersRedstoneAndOverlapRules() {
        ServerLevel level = game().level();
        ServerPlayer player = game().addPlayer("BuildRules");
        Block controller = ShieldGridMod.SHIELD_CONTROLLER.get();

        // without a stabilizer, then without a projector: it stays off
        BlockPos noStabilizer = new BlockPos(1300, 65, 0);
        put(player, controller, noStabilizer);
        // The first controller gets a projector and a battery but no stabilizer; the second gets a
        // stabilizer and a battery but no projector.
        put(player, ShieldGridMod.SHIELD_PROJECTOR.get(), noStabilizer.east());
        put(player, chargedBattery(400), noStabilizer.north());
        BlockPos noProjector = new BlockPos(1300, 65, 40);
        put(player, controller, noProjector);
        put(player, ShieldGridMod.SHIELD_STABILIZER.get(), noProjector.west());
        put(player, chargedBattery(400), noProjector.north());
        game().tick(45);
        for (BlockPos c : List.of(noStabilizer, noProjector)) {
            assertFalse(level.getBlockState(c).getValue(KalkanBlock.ACTIVE));
            assertNull(ShieldRegistry.getActive(level, c));
            // Both batteries still hold 400, so a controller that cannot start draws nothing.
            assertEquals(400, ((ShieldBatteryBlockEntity) level.getBlockEntity(c.north())).getStoredEnergy());
        }
        // a shield whose field would reach into an inactive one's is refused
        assertFalse(put(player, controller, noProjector.offset(0, 0, 7)).consumesAction());
        // the missing stabilizer added: on
        put(player, ShieldGridMod.SHIELD_STABILIZER.get(), noStabilizer.west());
        game().tick(25);
        assertTrue(level.getBlockState(noStabilizer).getValue(KalkanBlock.ACTIVE));

        // range extenders: +7 each, at most 3 count, lit while the shield runs
        BlockPos c = new BlockPos(1500, 65, 0);
        build(player, controller, c);
        for (int i = 1; i <= 4; i++) {
            put(player, ShieldGridMod.SHIELD_RANGE_EXTENDER.get(), c.offset(0, 0, i));
        }
        game().tick(25);
        // Four extenders at z+1 to z+4 add 21, three times 7; the fourth adds nothing but is still
        // lit, as the loop below checks.
        assertEquals(ShieldTier.TIER_1.getSize() + 21, ShieldRegistry.getActive(level, c).size());
        for (int i = 1; i <= 4; i++) {
            assertTrue(level.getBlockState(c.offset(0, 0, i)).getValue(ShieldRangeExtenderBlock.ACTIVE));
        }

        // a second shield inside this one is refused
        assertFalse(put(player, controller, c.offset(12, 0, 0)).consumesAction());
        assertTrue(level.getBlockState(c.offset(12, 0, 0)).isAir());

        // redstone switches it off (extenders dark) and back on
        level.setRedstonePower(c.above(), 15);
        game().tick(2);
        assertFalse(level.getBlockState(c).getValue(KalkanBlock.ACTIVE));
        assertNull(ShieldRegistry.getActive(level, c));
        assertFalse(level.getBlockState(c.south()).getValue(ShieldRangeExtenderBlock.ACTIVE));
        level.setRedstonePower(c.above(), 0);
        game().tick(2);
        assertTrue(level.getBlockState(c).getValue(KalkanBlock.ACTIVE));
        assertNotNull(ShieldRegistry.getActive(level, c));
        assertTrue(level.getBlockState(c.south()).getValue(ShieldRangeExtenderBlock.ACTIVE));

        // the controller broken: its extenders go dark on their next scheduled check
        player.setGameMode(GameType.CREATIVE);
        player.gameMode.destroyBlock(c);
        player.setGameMode(GameType.SURVIVAL);
        // After 21 ticks, both the registry entry and the extender's light must be gone.
        game().tick(21);
        assertNull(ShieldRegistry.getActive(level, c));
        assertFalse(level.getBlockState(c.south()).getValue(ShieldRangeExtenderBlock.ACTIVE));
    }
}
