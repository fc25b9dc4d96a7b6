/*
 * Drives a placed shield generator through its menu and screen on a test client: it opens the
 * generator by using it, moves coal in and out with shift-clicks, and drags coal with mouse clicks
 * at screen coordinates. After each step the strings drawn by the screen are compared with the
 * block entity's fuel count and stored energy.
 */
package com.altefen.modum.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.altefen.modum.GameTestSupport;
import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.ShieldGeneratorBlockEntity;
import com.altefen.modum.menu.ShieldGeneratorMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ShieldGeneratorScreenTest {
    /**
     * Menu index of hotbar column 0: the menu's first 2 slots come before the player's 27
     * main-inventory slots, so 2 + 27 = 29; slot 0 is the fuel slot.
     */
    private static final int HOTBAR_0 = 2 + 27;
    /**
     * Left edge of a 176-wide panel centred in a 427-wide scaled window: (427 - 176) / 2 = 125;
     * TOP likewise gives (240 - 174) / 2 = 33.
     */
    private static final int LEFT = (427 - 176) / 2;
    private static final int TOP = (240 - 174) / 2;

    @Test
    void generatorScreenShowsFuelAndEnergyAndTheMenuMovesFuel() {
        ServerPlayer player = ScreenSupport.player();
        BlockPos pos = new BlockPos(5650, 65, 0);
        GameTestSupport.put(player, ShieldGridMod.SHIELD_GENERATOR_ITEM.get(), pos);
        ScreenSupport.standAt(player, pos.offset(0, 0, -3));
        GameTestSupport.use(player, pos);
        ShieldGeneratorMenu menu = assertInstanceOf(ShieldGeneratorMenu.class, player.containerMenu);
        ShieldGeneratorBlockEntity generator = menu.getGenerator();
        assertTrue(ScreenSupport.drawn().containsAll(List.of("Shield Generator", "Fuel: 0", "Energy: 0 / 100", "Idle")));

        // shift-click: coal from the hotbar into the fuel slot
        Inventory inventory = player.getInventory();
        inventory.setItem(0, new ItemStack(Items.COAL, 10));
        menu.clicked(HOTBAR_0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(10, generator.getFuelCount());
        assertTrue(inventory.getItem(0).isEmpty());
        // Forty ticks let the generator burn coal, so energy rises above 0 and fuel drops below
        // 10; the exact values are read back rather than assumed.
        GameTestSupport.game().tick(40);
        List<String> drawn = ScreenSupport.drawn();
        assertTrue(drawn.containsAll(List.of("Producing", "Fuel: " + generator.getFuelCount(),
                "Energy: " + generator.getStoredEnergy() + " / 100")), drawn.toString());
        assertTrue(generator.getStoredEnergy() > 0 && generator.getFuelCount() < 10);

        // what is not fuel stays put; the fuel slot goes back to the inventory
        inventory.setItem(1, new ItemStack(Items.STONE));
        menu.clicked(HOTBAR_0 + 1, 0, ClickType.QUICK_MOVE, player);
        assertFalse(inventory.getItem(1).isEmpty());
        int left = generator.getFuelCount();
        // Shift-clicking fuel slot 0 empties the generator into the player inventory.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(0, generator.getFuelCount());
        assertEquals(left, inventory.getItem(8).getCount()); // filled from the end of the hotbar
        assertTrue(ScreenSupport.drawn().containsAll(List.of("Fuel: 0", "Idle")));

        // with the mouse: coal picked up from the hotbar into the empty fuel slot, then more onto it
        inventory.setItem(7, new ItemStack(Items.COAL, 3));
        // Each pass picks up a hotbar stack and drops it on the fuel slot. Column 7 puts its 3
        // coal into the empty slot, then column 8 adds the left coal onto that stack. For column 7
        // the click lands at 125 + 8 + 126 + 8 = 267 by 33 + 158 = 191, and the fuel slot click
        // lands at 125 + 32 = 157 by 33 + 46 = 79.
        for (int column : new int[] {7, 8}) {
            ScreenSupport.clickAt(LEFT + 8 + column * 18 + 8, TOP + 150 + 8);
            ScreenSupport.clickAt(LEFT + 24 + 8, TOP + 38 + 8);
        }
        assertEquals(3 + left, generator.getFuelCount());
        assertTrue(inventory.getItem(8).isEmpty());
        assertTrue(ScreenSupport.drawn().contains("Fuel: " + (3 + left)));
    }
}
