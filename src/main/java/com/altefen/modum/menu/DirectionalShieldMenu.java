/*
 * Menu for a directional shield controller. It has no slots and holds only the controller's
 * position. The screen reaches the controller's block entity through getController. The menu stays
 * open only while the player is within 8 blocks of the block centre and that block entity still
 * exists.
 */
package com.altefen.modum.menu;

import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class DirectionalShieldMenu extends AbstractContainerMenu {
    private final BlockPos controllerPos;
    private final Inventory inventory;

    public DirectionalShieldMenu(int containerId, Inventory inventory, BlockPos controllerPos) {
        super(ModMenus.DIRECTIONAL_SHIELD.get(), containerId);
        this.inventory = inventory;
        this.controllerPos = controllerPos;
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    /**
     * Looks the block entity up again in the player's level on each call. It returns null once the
     * block is broken or replaced, so callers must check for null.
     */
    public DirectionalShieldControllerBlockEntity getController() {
        if (this.inventory.player.level().getBlockEntity(controllerPos) instanceof DirectionalShieldControllerBlockEntity controller) {
            return controller;
        }
        return null;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is a squared distance, so the limit is 8 blocks. For example, a player 6 east and 5
        // up has 36 + 25 = 61 and stays valid.
        return player.distanceToSqr(
                controllerPos.getX() + 0.5,
                controllerPos.getY() + 0.5,
                controllerPos.getZ() + 0.5
        ) <= 64.0 && getController() != null;
    }
}
