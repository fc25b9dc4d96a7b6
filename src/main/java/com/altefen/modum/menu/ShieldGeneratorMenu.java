/*
 * Menu for a shield generator. Indices 0-1 are the generator's fuel and bucket slots, 2-28 the
 * player's main grid and 29-37 the hotbar. When no generator is found at the position, an empty
 * two-slot container takes its place so the indices still hold. Shift-click sends generator items
 * to the player and only fuel the other way.
 */
package com.altefen.modum.menu;

import com.altefen.modum.block.entity.ShieldGeneratorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Fuel slot 0 takes fuel only; bucket slot 1 is filled by burning lava buckets and takes nothing.
 * Slot positions match the frames ShieldGeneratorScreen draws.
 */
public class ShieldGeneratorMenu extends AbstractContainerMenu {
    private static final int GENERATOR_SLOTS = 2;
    /**
     * Exclusive end of the player range: 2 + 36 = 38, one past the last hotbar slot.
     */
    private static final int PLAYER_SLOTS_END = GENERATOR_SLOTS + 36;

    private final BlockPos generatorPos;
    private final Inventory inventory;

    public ShieldGeneratorMenu(int containerId, Inventory inventory, BlockPos generatorPos) {
        super(ModMenus.SHIELD_GENERATOR.get(), containerId);
        this.inventory = inventory;
        this.generatorPos = generatorPos;

        ShieldGeneratorBlockEntity generator = getGenerator();
        // If the generator is missing when the menu opens, slots 0 and 1 still exist but hold an
        // unsaved container.
        Container container = generator != null ? generator : new SimpleContainer(GENERATOR_SLOTS);
        addSlot(new Slot(container, 0, 24, 38) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return ShieldGeneratorBlockEntity.isFuel(stack);
            }
        });
        addSlot(new Slot(container, 1, 48, 38) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9-35 are the main grid. For example, row 1, column 4 gives 4 +
                // 9 + 9 = 22, drawn at x 80, y 110.
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 92 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Inventory indices 0-8 are the hotbar, drawn in a row below the grid at y 150.
            addSlot(new Slot(inventory, column, 8 + column * 18, 150));
        }
    }

    public ShieldGeneratorBlockEntity getGenerator() {
        if (this.inventory.player.level().getBlockEntity(generatorPos) instanceof ShieldGeneratorBlockEntity generator) {
            return generator;
        }
        return null;
    }

    /**
     * Generator slots move to the player inventory; fuel from the inventory moves to the fuel slot.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < GENERATOR_SLOTS) {
            // With reverse set to true, moveItemStackTo fills from index 37 downward, so the
            // hotbar end is tried first.
            if (!moveItemStackTo(stack, GENERATOR_SLOTS, PLAYER_SLOTS_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!ShieldGeneratorBlockEntity.isFuel(stack) || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // The vanilla click handler repeats quickMoveStack while it gets a non-empty stack.
        // Returning EMPTY when the count did not change stops that loop.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.distanceToSqr(
                generatorPos.getX() + 0.5,
                generatorPos.getY() + 0.5,
                generatorPos.getZ() + 0.5
        ) <= 64.0 && getGenerator() != null;
    }
}
