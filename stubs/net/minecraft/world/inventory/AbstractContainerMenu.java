// Stand-in for Minecraft's AbstractContainerMenu: slots, carried stack, clicks and shift-moves, and the slot sync
// from a server menu to the client's copy of it.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * This stub ignores containerId, unlike Minecraft's menu, which keeps it in its public containerId
 * field.
 */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    // Stand-in for the container synchronizer: the client's copy of this menu and the stacks last sent to it.
    @Nullable
    private AbstractContainerMenu remoteMenu;
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public void setRemoteMenu(AbstractContainerMenu remoteMenu) {
        this.remoteMenu = remoteMenu;
    }

    // Sends each slot whose stack changed since it was last sent to the client's menu, as the set-slot packet does.
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (i == remoteSlots.size()) {
                remoteSlots.add(ItemStack.EMPTY);
            }
            if (!ItemStack.matches(remoteSlots.get(i), stack)) {
                remoteSlots.set(i, stack.copy());
                if (remoteMenu != null) {
                    remoteMenu.slots.get(i).set(stack.copy());
                }
            }
        }
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * Whatever part of the carried stack Inventory.add cannot fit is discarded in this stub;
     * Minecraft drops the leftover, and drops the whole stack for a dead or disconnected player.
     */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Every out-of-range id is ignored here, including -999, which in Minecraft drops the
        // carried stack; click types other than PICKUP and QUICK_MOVE do nothing in this stub.
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) {
                return;
            }
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
        } else if (clickType == ClickType.PICKUP) {
            ItemStack inSlot = slot.getItem();
            if (carried.isEmpty()) {
                if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                    int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                    carried = slot.remove(amount);
                    slot.onTake(player, carried);
                }
            } else if (slot.mayPlace(carried)) {
                if (inSlot.isEmpty()) {
                    int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                    slot.setByPlayer(carried.split(amount));
                } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
                    if (amount > 0) {
                        inSlot.grow(amount);
                        carried.shrink(amount);
                    }
                } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                    slot.setByPlayer(carried);
                    carried = inSlot;
                }
            }
            if (carried.isEmpty()) {
                carried = ItemStack.EMPTY;
            }
            slot.setChanged();
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        int span = endIndex - startIndex;
        if (stack.isStackable()) {
            for (int n = 0; n < span && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverseDirection ? endIndex - 1 - n : startIndex + n);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int room = slot.getMaxStackSize(there) - there.getCount();
                    if (room > 0) {
                        int amount = Math.min(room, stack.getCount());
                        there.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        // Minecraft stops after filling one empty slot, but this loop keeps filling empty slots,
        // so a stack over one slot's limit is spread across several.
        for (int n = 0; n < span && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverseDirection ? endIndex - 1 - n : startIndex + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int amount = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.setByPlayer(stack.split(amount));
                moved = true;
            }
        }
        return moved;
    }
}
