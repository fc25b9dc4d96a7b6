/*
 * Tests the energy chain. The generator burns fuel pushed in through hopper-like helpers and
 * charges the battery next to it. Relays linked by sneak-use carry battery energy to a distant
 * shield with loss, and the shield regenerates in steps after an idle delay. hopperPush and
 * hopperPull imitate a hopper using only the container's face rules. tickToPass advances to the
 * next game time that is a multiple of 20, where the tests read results. key reads a chat
 * message's translation key and is also used by other tests.
 */
package com.altefen.modum.shield;

import static com.altefen.modum.GameTestSupport.game;
import static com.altefen.modum.GameTestSupport.chargedBattery;
import static com.altefen.modum.GameTestSupport.put;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.ShieldBatteryBlock;
import com.altefen.modum.block.ShieldGeneratorBlock;
import com.altefen.modum.block.ShieldRelayBlock;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.block.entity.ShieldBatteryBlockEntity;
import com.altefen.modum.block.entity.ShieldGeneratorBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class EnergyNetworkTest {
    /** What a hopper does pushing into face: the first slot of that face that takes the stack. */
    static boolean hopperPush(WorldlyContainer container, Direction face, ItemStack stack) {
        // Only slots exposed on that face are tried, and only empty ones, so it never merges into
        // a partly filled slot; it returns false when no slot takes the stack.
        for (int slot : container.getSlotsForFace(face)) {
            if (container.canPlaceItemThroughFace(slot, stack, face) && container.getItem(slot).isEmpty()) {
                container.setItem(slot, stack);
                return true;
            }
        }
        return false;
    }

    /** What a hopper below does: takes one item from the first slot of the bottom face that allows it. */
    static ItemStack hopperPull(WorldlyContainer container) {
        // Removes one item from the first non-empty bottom-face slot that allows taking, or
        // returns EMPTY when none does.
        for (int slot : container.getSlotsForFace(Direction.DOWN)) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty() && container.canTakeItemThroughFace(slot, stack, Direction.DOWN)) {
                return container.removeItem(slot, 1);
            }
        }
        return ItemStack.EMPTY;
    }

    static void tickToPass() {
        // Ticks the remainder up to the next multiple of 20, for example 13 ticks at game time 47
        // to reach 60. At an exact multiple it ticks a full 20.
        game().tick((int) (20 - game().level().getGameTime() % 20));
    }

    static String key(Component message) {
        // The cast holds only for translatable messages; any other content throws
        // ClassCastException.
        return ((TranslatableContents) message.getContents()).getKey();
    }

    @Test
    void generatorBurnsCoalIntoBatteryWhoseLevelFollows() {
        ServerLevel level = game().level();
        ServerPlayer player = game().addPlayer("EnergyPlayer");
        BlockPos g = new BlockPos(1900, 65, 0);
        put(player, ShieldGridMod.SHIELD_GENERATOR.get(), g);
        put(player, ShieldGridMod.SHIELD_BATTERY.get(), g.east());
        ShieldGeneratorBlockEntity generator = (ShieldGeneratorBlockEntity) level.getBlockEntity(g);
        assertTrue(hopperPush(generator, Direction.UP, new ItemStack(Items.COAL, 5)));

        // By the next 20-tick mark the generator shows LIT.
        tickToPass();
        assertTrue(level.getBlockState(g).getValue(ShieldGeneratorBlock.LIT));
        game().tick(80);
        ShieldBatteryBlockEntity battery = (ShieldBatteryBlockEntity) level.getBlockEntity(g.east());
        // Eighty ticks later the battery holds 50, which is 5 coal at 10 each, matching coal's
        // value in the fuel table below.
        assertEquals(50, battery.getStoredEnergy());
        assertEquals(1, level.getBlockState(g.east()).getValue(ShieldBatteryBlock.ENERGY_LEVEL));
        game().tick(20);
        // Twenty ticks further on the generator is no longer lit.
        assertFalse(level.getBlockState(g).getValue(ShieldGeneratorBlock.LIT));
    }

    @Test
    void fuelsAndHopperFaces() {
        ServerLevel level = game().level();
        ServerPlayer player = game().addPlayer("FuelPlayer");
        BlockPos g = new BlockPos(2000, 65, 0);
        put(player, ShieldGridMod.SHIELD_GENERATOR.get(), g);
        put(player, ShieldGridMod.SHIELD_BATTERY.get(), g.east());
        ShieldGeneratorBlockEntity generator = (ShieldGeneratorBlockEntity) level.getBlockEntity(g);
        ShieldBatteryBlockEntity battery = (ShieldBatteryBlockEntity) level.getBlockEntity(g.east());

        // faces: fuel in from the sides and top only, buckets out at the bottom only
        assertArrayEquals(new int[] {1}, generator.getSlotsForFace(Direction.DOWN));
        // The bottom face exposes only slot 1, which refuses coal. On the sides, stone is not a
        // fuel and an empty bucket is not taken in.
        assertFalse(hopperPush(generator, Direction.DOWN, new ItemStack(Items.COAL)));
        assertFalse(hopperPush(generator, Direction.NORTH, new ItemStack(Items.STONE)));
        assertFalse(hopperPush(generator, Direction.NORTH, new ItemStack(Items.BUCKET)));

        List<Item> fuels = List.of(Items.COAL, Items.CHARCOAL, Items.OAK_LOG, Items.OAK_PLANKS, Items.BLAZE_ROD, Items.LAVA_BUCKET);
        List<Integer> energy = List.of(10, 10, 1, 1, 20, 60);
        // Each fuel goes in through a different face, so the top and all four sides are covered.
        Direction[] faces = {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP};
        for (int i = 0; i < fuels.size(); i++) {
            int before = battery.getStoredEnergy();
            assertTrue(hopperPush(generator, faces[i], new ItemStack(fuels.get(i))), fuels.get(i).toString());
            tickToPass();
            // Each pass adds exactly the fuel's value and leaves no fuel behind, for example a
            // blaze rod adds 20.
            assertEquals(before + energy.get(i), battery.getStoredEnergy(), fuels.get(i).toString());
            assertEquals(0, generator.getFuelCount());
        }
        // the lava bucket left its empty bucket, which only the bottom face gives up
        assertTrue(generator.getItem(1).is(Items.BUCKET));
        // The leftover bucket in slot 1 cannot be taken through a side face.
        assertFalse(generator.canTakeItemThroughFace(1, generator.getItem(1), Direction.NORTH));
        assertTrue(hopperPull(generator).is(Items.BUCKET));
        assertTrue(generator.isEmpty());
    }

    @Test
    void linkedRelaysCarryEnergyWithLossAndTheShieldRegeneratesAfterItsIdleDelay() {
        ServerLevel level = game().level();
        ServerPlayer player = game().addPlayer("RelayPlayer");
        // source side: a charged battery and relay A; 40 blocks away: relay B and a shield
        BlockPos a = new BlockPos(2300, 65, 0);
        BlockPos b = a.offset(40, 0, 0);
        put(player, chargedBattery(400), a.west());
        put(player, ShieldGridMod.SHIELD_RELAY.get(), a);
        put(player, ShieldGridMod.SHIELD_RELAY.get(), b);
        BlockPos c = b.east();
        put(player, ShieldGridMod.SHIELD_CONTROLLER.get(), c);
        put(player, ShieldGridMod.SHIELD_PROJECTOR.get(), c.east());
        put(player, ShieldGridMod.SHIELD_STABILIZER.get(), c.south());
        // Before linking, the shield has no reachable energy, so after 25 ticks its durability is
        // 0.
        game().tick(25);
        KalkanBlockEntity shield = (KalkanBlockEntity) level.getBlockEntity(c);
        assertEquals(0, shield.getDurability());

        player.setShiftKeyDown(true);
        // Sneak-using relay A and then relay B links them; the last message and both LINKED states
        // confirm it.
        GameTestSupport.use(player, a);
        GameTestSupport.use(player, b);
        player.setShiftKeyDown(false);
        assertEquals("message.shieldgrid.relay_linked", key(player.messages.get(player.messages.size() - 1)));
        assertTrue(level.getBlockState(a).getValue(ShieldRelayBlock.LINKED));
        assertTrue(level.getBlockState(b).getValue(ShieldRelayBlock.LINKED));

        // each regen step delivers 5 over one hop, taking 7 from the battery (20% lost)
        ShieldBatteryBlockEntity battery = (ShieldBatteryBlockEntity) level.getBlockEntity(a.west());
        game().tick(20);
        assertEquals(5, shield.getDurability());
        // Steps come 20 ticks apart: the battery goes 400 - 7 = 393 after the first step and 386
        // after the second.
        assertEquals(393, battery.getStoredEnergy());
        assertTrue(shield.isShieldActive());
        game().tick(20);
        assertEquals(10, shield.getDurability());
        assertEquals(386, battery.getStoredEnergy());

        // after a hit, no regen for the idle delay
        shield.applyDamage(4);
        // A hit of 4 takes durability from 10 to 6.
        assertEquals(6, shield.getDurability());
        game().tick(KalkanBlockEntity.REGEN_IDLE_TICKS - 1);
        assertEquals(6, shield.getDurability());
        // One tick short of REGEN_IDLE_TICKS nothing has changed; the next tick adds a full step
        // of 5, making 11.
        game().tick(1);
        assertEquals(11, shield.getDurability());

        // a relay further than 64 blocks is refused
        BlockPos far = a.offset(0, 0, 65);
        put(player, ShieldGridMod.SHIELD_RELAY.get(), far);
        player.setShiftKeyDown(true);
        GameTestSupport.use(player, far);
        // Far is 65 blocks from a along z, so linking them is refused with relay_too_far; far
        // stays unlinked and a keeps its link with b.
        GameTestSupport.use(player, a);
        player.setShiftKeyDown(false);
        assertEquals("message.shieldgrid.relay_too_far", key(player.messages.get(player.messages.size() - 1)));
        assertFalse(level.getBlockState(far).getValue(ShieldRelayBlock.LINKED));
        assertTrue(level.getBlockState(a).getValue(ShieldRelayBlock.LINKED));
    }
}
