/*
 * Follows the same pattern for a radar block: the menu carries only radarPos and resolves the
 * ShieldRadarBlockEntity from the player's level whenever asked, so no stale reference outlives
 * the block.
 */
package com.altefen.modum.menu;

import com.altefen.modum.block.entity.ShieldRadarBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ShieldRadarMenu extends AbstractContainerMenu {
    private final BlockPos radarPos;
    private final Inventory inventory;

    public ShieldRadarMenu(int containerId, Inventory inventory, BlockPos radarPos) {
        super(ModMenus.SHIELD_RADAR.get(), containerId);
        this.inventory = inventory;
        this.radarPos = radarPos;
    }

    public BlockPos getRadarPos() {
        return radarPos;
    }

    public ShieldRadarBlockEntity getRadar() {
        if (this.inventory.player.level().getBlockEntity(radarPos) instanceof ShieldRadarBlockEntity radar) {
            return radar;
        }
        return null;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots to move between, returning EMPTY tells shift-click handling that nothing
        // was moved.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes once the player is more than 8 blocks (squared 64) from the radar centre or the
        // radar block entity is gone.
        return player.distanceToSqr(
                radarPos.getX() + 0.5,
                radarPos.getY() + 0.5,
                radarPos.getZ() + 0.5
        ) <= 64.0 && getRadar() != null;
    }
}
