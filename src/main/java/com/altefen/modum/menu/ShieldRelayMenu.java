/*
 * Menu for a shield relay, with no slots, holding only the relay's position. The screen fetches
 * the relay block entity through getRelay. Validity needs the player within 8 blocks of the block
 * centre and the relay still present.
 */
package com.altefen.modum.menu;

import com.altefen.modum.block.entity.ShieldRelayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ShieldRelayMenu extends AbstractContainerMenu {
    private final BlockPos relayPos;
    private final Inventory inventory;

    public ShieldRelayMenu(int containerId, Inventory inventory, BlockPos relayPos) {
        super(ModMenus.SHIELD_RELAY.get(), containerId);
        this.inventory = inventory;
        this.relayPos = relayPos;
    }

    public BlockPos getRelayPos() {
        return relayPos;
    }

    /**
     * Returns null once the relay block is gone or replaced. The check is done on every call,
     * never cached.
     */
    public ShieldRelayBlockEntity getRelay() {
        if (this.inventory.player.level().getBlockEntity(relayPos) instanceof ShieldRelayBlockEntity relay) {
            return relay;
        }
        return null;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The squared limit 64.0 means 8 blocks. A player at 7, 0, 4 has 49 + 16 = 65 and the menu
        // closes.
        return player.distanceToSqr(
                relayPos.getX() + 0.5,
                relayPos.getY() + 0.5,
                relayPos.getZ() + 0.5
        ) <= 64.0 && getRelay() != null;
    }
}
