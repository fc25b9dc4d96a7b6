/*
 * Checks the shield radar end to end: its screen's range, duration and cooldown text, the jam
 * button and the redstone trigger, the spacing rule between radars, and what each upgrade changes.
 * Shields are built and charged near a radar. The tests then read the shield's jam flag, active
 * flag and energy after set numbers of ticks, where 20 ticks make a second. Upgrades reach a radar
 * as block entity data on the placed item.
 */
package com.altefen.modum.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.block.entity.ModBlockEntities;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class ShieldRadarScreenTest {
    /** A radar item carrying upgrades, as a broken radar drops it. */
    private static ItemStack radarWith(String... upgrades) {
        // Each upgrade becomes a compound with its position in the argument list as "Slot" and its
        // name as "Id". All of them go under "Upgrades" in the item's block entity data for the
        // radar type.
        ListTag list = new ListTag();
        for (int slot = 0; slot < upgrades.length; slot++) {
            CompoundTag upgrade = new CompoundTag();
            upgrade.putInt("Slot", slot);
            upgrade.putString("Id", upgrades[slot]);
            list.add(upgrade);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Upgrades", list);
        ItemStack stack = new ItemStack(ShieldGridMod.SHIELD_RADAR_ITEM.get());
        BlockItem.setBlockEntityData(stack, ModBlockEntities.SHIELD_RADAR.get(), tag);
        return stack;
    }

    /**
     * Builds a shield controller setup at pos and runs 200 ticks, so the shield is active with at
     * least 40 energy; the failure message shows the energy if it is not.
     */
    private static KalkanBlockEntity chargedShield(ServerPlayer player, BlockPos pos) {
        KalkanBlockEntity shield = GameTestSupport.build(player, ShieldGridMod.SHIELD_CONTROLLER_ITEM.get(), pos);
        GameTestSupport.game().tick(200);
        assertTrue(shield.isShieldActive() && shield.getDurability() >= 40, "energy " + shield.getDurability());
        return shield;
    }

    /**
     * Stands three blocks north (negative z) of the radar and uses it. Before returning the drawn
     * strings, it requires the radar screen to be the open one.
     */
    private static List<String> openRadar(ServerPlayer player, BlockPos radar) {
        ScreenSupport.standAt(player, radar.offset(0, 0, -3));
        GameTestSupport.use(player, radar);
        assertInstanceOf(ShieldRadarScreen.class, Minecraft.getInstance().screen);
        return ScreenSupport.drawn();
    }

    @Test
    void jamButtonJamsTheShieldInRangeThenTheRadarCoolsDown() {
        ServerPlayer player = ScreenSupport.player();
        StandInLauncher game = GameTestSupport.game();
        BlockPos radar = new BlockPos(6300, 65, 0);
        // The shield sits 20 blocks east, inside the 60-block jam range the screen reports.
        KalkanBlockEntity shield = chargedShield(player, radar.offset(20, 0, 0));
        GameTestSupport.put(player, ShieldGridMod.SHIELD_RADAR_ITEM.get(), radar);

        List<String> drawn = openRadar(player, radar);
        assertTrue(drawn.containsAll(List.of("Jam range: 60 blocks", "Jam duration: 35s", "Base cooldown: 3:00s", "Ready")),
                drawn.toString());
        ScreenSupport.click("Jam shields");
        game.tick();
        assertTrue(shield.isRadarJammed() && !shield.isShieldActive());
        assertTrue(ScreenSupport.drawn().contains("Cooldown: 3:00s"));

        // 700 ticks is the 35 s jam, so the jam has ended and the shield is back on. The 3600
        // ticks (3:00) of cooldown have not yet passed.
        game.tick(700);
        assertFalse(shield.isRadarJammed());
        assertTrue(shield.isShieldActive());
        ScreenSupport.click("Jam shields"); // inactive while cooling down: nothing is sent
        assertFalse(shield.isRadarJammed());
        // The remaining 3600 - 700 = 2900 ticks finish the cooldown, after which the screen reads
        // Ready.
        game.tick(3600 - 700);
        assertTrue(ScreenSupport.drawn().contains("Ready"));
    }

    @Test
    void redstoneEdgeSpacingAndUpgrades() {
        ServerPlayer player = ScreenSupport.player();
        StandInLauncher game = GameTestSupport.game();
        ServerLevel level = game.level();

        // a rising redstone edge jams the shield in range
        BlockPos radar = new BlockPos(6550, 65, 0);
        KalkanBlockEntity shield = chargedShield(player, radar.offset(30, 0, 0));
        // one at the same spot in another dimension jams nothing here
        ServerLevel nether = level.getServer().createLevel(Level.NETHER);
        // Power goes to the block above the radar, the same spot used for the overworld radar
        // below.
        nether.setBlockAndUpdate(radar, ShieldGridMod.SHIELD_RADAR.get().defaultBlockState());
        nether.setRedstonePower(radar.above(), 15);
        game.tick(2);
        assertFalse(shield.isRadarJammed());
        GameTestSupport.put(player, ShieldGridMod.SHIELD_RADAR_ITEM.get(), radar);
        level.setRedstonePower(radar.above(), 15);
        game.tick(2);
        assertTrue(shield.isRadarJammed());
        // a second radar within 100 blocks refuses
        BlockPos near = radar.offset(0, 0, 60);
        GameTestSupport.put(player, ShieldGridMod.SHIELD_RADAR_ITEM.get(), near);
        game.tick();
        openRadar(player, near);
        ScreenSupport.click("Jam shields");
        assertEquals("Another radar is too close.", ScreenSupport.lastMessage(player));

        // disruptor halves the shield's energy; scrambler holds regeneration after the jam
        BlockPos disruptor = new BlockPos(6800, 65, 0);
        shield = chargedShield(player, disruptor.offset(40, 0, 0));
        GameTestSupport.put(player, radarWith("energy_disruptor", "energy_scrambler"), disruptor);
        game.tick();
        int before = shield.getDurability();
        openRadar(player, disruptor);
        ScreenSupport.click("Jam shields");
        game.tick();
        // Integer halving: an energy of, say, 41 becomes 20.
        assertEquals(before / 2, shield.getDurability());
        // After the 35 s jam ends, 200 more ticks (10 s) pass with the energy unchanged. The
        // shield still reports idle seconds left before regeneration.
        game.tick(700);
        assertFalse(shield.isRadarJammed());
        game.tick(200);
        assertEquals(before / 2, shield.getDurability(), "no regeneration for 15 s after the jam");
        assertTrue(shield.getRegenIdleSecondsRemaining(0) > 0);

        // antenna and amplifier: a shield 80 blocks away is jammed, for 65 s; the cooldown module shortens the cooldown
        player.gameMode.destroyBlock(disruptor);
        BlockPos antenna = disruptor.offset(0, 0, 5);
        // 80 blocks west lies beyond the default 60-block range, so only the antenna brings this
        // shield within reach.
        KalkanBlockEntity far = chargedShield(player, antenna.offset(-80, 0, 0));
        GameTestSupport.put(player, radarWith("long_range_antenna", "signal_amplifier"), antenna);
        game.tick();
        List<String> drawn = openRadar(player, antenna);
        assertTrue(drawn.containsAll(List.of("Jam range: 100 blocks", "Jam duration: 1:05s")), drawn.toString());
        ScreenSupport.click("Jam shields");
        // 1000 ticks is 50 s. That is past the default 35 s jam but inside the amplified 1:05, so
        // the shield is still jammed.
        game.tick(1000);
        assertTrue(far.isRadarJammed());
        BlockPos cooldown = antenna.offset(0, 0, 5);
        GameTestSupport.put(player, radarWith("cooldown_module"), cooldown);
        game.tick();
        // A cooldown of 2:15 is 135 s, against the 3:00 (180 s) base shown without the module.
        assertTrue(openRadar(player, cooldown).contains("Base cooldown: 2:15s"));
    }
}
