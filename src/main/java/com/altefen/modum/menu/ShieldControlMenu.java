/*
 * A container menu with no slots, tied to one block position; it looks the block entity up in the
 * player's level on every call rather than keeping a reference.
 */
package com.altefen.modum.menu;

import com.altefen.modum.block.entity.KalkanBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ShieldControlMenu extends AbstractContainerMenu {
    private final BlockPos shieldPos;
    private final Inventory inventory;

    public ShieldControlMenu(int containerId, Inventory inventory, BlockPos shieldPos) {
        super(ModMenus.SHIELD_CONTROL.get(), containerId);
        this.inventory = inventory;
        this.shieldPos = shieldPos;
    }

    public BlockPos getShieldPos() {
        return shieldPos;
    }

    public KalkanBlockEntity getShield() {
        // Returns null when no KalkanBlockEntity sits at shieldPos, and stillValid then closes the
        // menu.
        if (this.inventory.player.level().getBlockEntity(shieldPos) instanceof KalkanBlockEntity shield) {
            return shield;
        }
        return null;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is a squared distance from the block centre, so the limit is 8 blocks: 8 blocks
        // away gives 64 and the menu stays open, while 8.1 gives 65.61 and it closes.
        return player.distanceToSqr(
                shieldPos.getX() + 0.5,
                shieldPos.getY() + 0.5,
                shieldPos.getZ() + 0.5
        ) <= 64.0 && getShield() != null;
    }
}
