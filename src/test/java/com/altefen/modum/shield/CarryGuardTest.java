/*
 * Tests what survives breaking and re-placing the mod's blocks, and who may break a shield
 * controller. breakWith breaks a block as a player holding a given tool, then collects and
 * discards the item entities around it. tooltip renders an item's tooltip as strings, so size,
 * energy, recharge time and stored energy can be checked on dropped items. Placing a dropped item
 * again with put must restore controller energy, upgrade and owner, battery charge and fill level,
 * and radar cooldown.
 */
package com.altefen.modum.shield;

import static com.altefen.modum.GameTestSupport.game;
import static com.altefen.modum.shield.EnergyNetworkTest.key;
import static com.altefen.modum.GameTestSupport.build;
import static com.altefen.modum.GameTestSupport.chargedBattery;
import static com.altefen.modum.GameTestSupport.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.block.ShieldBatteryBlock;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.block.entity.ShieldBatteryBlockEntity;
import com.altefen.modum.block.entity.ShieldRadarBlockEntity;
import com.altefen.modum.upgrade.ShieldUpgrade;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CarryGuardTest {
    /** Breaks pos as the player holding tool and returns the stacks dropped there (picked up). */
    static List<ItemStack> breakWith(ServerPlayer player, ItemStack tool, BlockPos pos) {
        // The tool goes in the main hand before breaking because drops depend on it: with an empty
        // hand the battery case gets nothing.
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);
        // The break goes through the player's game mode, so a refused break leaves the block, and
        // a creative break gives no drops.
        player.gameMode.destroyBlock(pos);
        List<ItemStack> drops = new java.util.ArrayList<>();
        // Every item entity in the block's box grown by one is taken and discarded, so later
        // breaks nearby don't collect it again.
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1))) {
            drops.add(item.getItem());
            item.discard();
        }
        return drops;
    }

    static ItemStack pickaxe() {
        return new ItemStack(Items.IRON_PICKAXE);
    }

    static List<String> tooltip(ItemStack stack) {
        // With an empty context and no player, the lines come from the stack's own data.
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL).stream()
                .map(Component::getString).toList();
    }

    @Test
    void brokenShieldDropsOneItemKeepingEnergyAndUpgradeWhichPlacingRestores() {
        ServerLevel level = game().level();
        ServerPlayer owner = game().addPlayer("CarryOwner");
        BlockPos c = new BlockPos(2600, 65, 0);
        KalkanBlockEntity shield = build(owner, ShieldGridMod.SHIELD_CONTROLLER.get(), c);
        owner.giveExperienceLevels(6);
        shield.rollUpgrade(owner);
        ShieldUpgrade upgrade = shield.getRolledUpgrade();
        // The rolled upgrade is installed so the test can check that it survives the trip through
        // the item.
        shield.installRolledUpgrade(owner, 0);
        assertTrue(shield.hasUpgrade(upgrade));
        // Forty-five ticks let energy build so the carried value is above zero.
        game().tick(45);
        int energy = shield.getDurability();
        assertTrue(energy > 0);

        List<ItemStack> drops = breakWith(owner, pickaxe(), c);
        assertTrue(level.getBlockState(c).isAir());
        // Exactly one item drops: the controller carrying its state, not separate parts.
        assertEquals(1, drops.size());
        ItemStack item = drops.get(0);
        assertTrue(item.is(ShieldGridMod.SHIELD_CONTROLLER_ITEM.get()));
        int size = shield.getShieldSize();
        // The size line repeats the size three times, for example "Size: 9x9x9" for size 9.
        assertTrue(tooltip(item).contains("Size: " + size + "x" + size + "x" + size), tooltip(item).toString());
        assertTrue(tooltip(item).contains("Energy: " + energy + " / " + shield.getMaxDurability()));

        BlockPos moved = c.offset(0, 0, 100);
        // Placed 100 blocks away, the new block entity must read back the carried energy, upgrade
        // and owner.
        put(owner, item, moved);
        KalkanBlockEntity placed = (KalkanBlockEntity) level.getBlockEntity(moved);
        assertEquals(energy, placed.getDurability());
        assertTrue(placed.hasUpgrade(upgrade));
        assertTrue(placed.isOwner(owner));
    }

    @Test
    void onlyTheOwnerACreativePlayerOrAnyoneOnADepletedShieldMayBreakIt() {
        ServerLevel level = game().level();
        ServerPlayer owner = game().addPlayer("GuardOwner");
        ServerPlayer stranger = game().addPlayer("GuardStranger");
        BlockPos c = new BlockPos(2600, 65, 200);
        KalkanBlockEntity shield = build(owner, ShieldGridMod.SHIELD_CONTROLLER.get(), c);
        game().tick(25);
        assertTrue(shield.isShieldActive());

        // While the shield is active a stranger's break is refused: nothing drops, the block
        // stays, and the last message is not_owner.
        assertTrue(breakWith(stranger, pickaxe(), c).isEmpty());
        assertTrue(level.getBlockState(c).is(ShieldGridMod.SHIELD_CONTROLLER.get()));
        assertEquals("message.shieldgrid.not_owner", key(stranger.messages.get(stranger.messages.size() - 1)));

        // emptied, it recharges offline: anyone may break it, the item shows the recharge time and
        // loses the owner, and whoever places it again owns it and resumes the countdown
        shield.applyDamage(shield.getDurability());
        // Draining all durability turns the block's ACTIVE state off.
        assertFalse(level.getBlockState(c).getValue(KalkanBlock.ACTIVE));
        game().tick(20);
        List<ItemStack> drops = breakWith(stranger, pickaxe(), c);
        assertEquals(1, drops.size());
        // The remaining seconds are ticks left divided by 20 and truncated, for example 610 ticks
        // left gives "Recharging: 30s".
        long left = (shield.getRechargeEndTick() - level.getGameTime()) / 20;
        assertTrue(tooltip(drops.get(0)).contains("Recharging: " + left + "s"), tooltip(drops.get(0)).toString());
        BlockPos moved = c.offset(0, 0, 60);
        put(stranger, drops.get(0), moved);
        KalkanBlockEntity placed = (KalkanBlockEntity) level.getBlockEntity(moved);
        assertTrue(placed.isOwner(stranger));
        assertFalse(placed.isOwner(owner));
        // The placed controller reports the same seconds at partial tick 0, so the countdown
        // carried over; the 0.01 delta absorbs float rounding.
        assertEquals(left, placed.getRechargeSecondsRemaining(0.0F), 0.01);

        // a creative player may break the owner's running shield, and gets no item
        BlockPos other = c.offset(0, 0, -60);
        build(owner, ShieldGridMod.SHIELD_CONTROLLER.get(), other);
        game().tick(25);
        // In creative mode the stranger breaks the owner's running shield with no drop. Survival
        // is then restored so the player is back in its usual mode.
        stranger.setGameMode(GameType.CREATIVE);
        assertTrue(breakWith(stranger, pickaxe(), other).isEmpty());
        stranger.setGameMode(GameType.SURVIVAL);
        assertTrue(level.getBlockState(other).isAir());
    }

    @Test
    void batteryAndRadarKeepEnergyAndCooldownInTheirItem() {
        ServerLevel level = game().level();
        ServerPlayer player = game().addPlayer("CarryModules");
        BlockPos b = new BlockPos(2600, 65, 400);
        put(player, chargedBattery(120), b);
        game().tick(1);
        // A tick passes before the fill level is read; 120 of 400 shows level 2.
        assertEquals(2, level.getBlockState(b).getValue(ShieldBatteryBlock.ENERGY_LEVEL));

        List<ItemStack> drops = breakWith(player, pickaxe(), b);
        assertEquals(1, drops.size());
        assertTrue(tooltip(drops.get(0)).contains("Stored energy: 120 / 400"));
        put(player, drops.get(0), b.offset(3, 0, 0));
        game().tick(1);
        assertEquals(120, ((ShieldBatteryBlockEntity) level.getBlockEntity(b.offset(3, 0, 0))).getStoredEnergy());
        assertEquals(2, level.getBlockState(b.offset(3, 0, 0)).getValue(ShieldBatteryBlock.ENERGY_LEVEL));
        // without a pickaxe nothing drops
        assertTrue(breakWith(player, ItemStack.EMPTY, b.offset(3, 0, 0)).isEmpty());
        assertTrue(level.getBlockState(b.offset(3, 0, 0)).isAir());

        BlockPos r = b.offset(0, 0, 100);
        put(player, ShieldGridMod.SHIELD_RADAR.get(), r);
        level.setRedstonePower(r.above(), 15);
        // Forty ticks with power above the radar leave it on cooldown.
        game().tick(40);
        ShieldRadarBlockEntity radar = (ShieldRadarBlockEntity) level.getBlockEntity(r);
        float cooldown = radar.getCooldownSecondsRemaining(0.0F);
        assertTrue(cooldown > 0);
        level.setRedstonePower(r.above(), 0);
        drops = breakWith(player, pickaxe(), r);
        assertEquals(1, drops.size());
        put(player, drops.get(0), r.offset(3, 0, 0));
        ShieldRadarBlockEntity placed = (ShieldRadarBlockEntity) level.getBlockEntity(r.offset(3, 0, 0));
        assertNotNull(placed);
        // The cooldown comes back through the item to within 0.01 second, so the placed radar is
        // not ready.
        assertEquals(cooldown, placed.getCooldownSecondsRemaining(0.0F), 0.01);
        assertFalse(placed.isReady());
    }
}
