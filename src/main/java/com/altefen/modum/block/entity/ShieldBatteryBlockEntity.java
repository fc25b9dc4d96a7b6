/*
 * Stores up to 400 energy units for a battery block and clamps every add and extract. It mirrors
 * the amount onto the block's ENERGY_LEVEL state as a value from 0 to 8 and pushes changes to
 * clients. The charge is kept under the StoredEnergy tag, both in the world save and in an item's
 * block-entity data, and reading it clamps it back into range. State writes and syncing happen
 * only on the server, so client-side calls change just the local field.
 */
package com.altefen.modum.block.entity;

import com.altefen.modum.block.ShieldBatteryBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ShieldBatteryBlockEntity extends BlockEntity {
    public static final int MAX_STORED_ENERGY = 400;

    private int storedEnergy;

    public ShieldBatteryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHIELD_BATTERY.get(), pos, state);
    }

    public int getStoredEnergy() {
        return storedEnergy;
    }

    public int getEnergySpace() {
        return Math.max(0, MAX_STORED_ENERGY - storedEnergy);
    }

    /**
     * Returns how much was actually taken. For example, with 380 stored, adding 50 accepts 20.
     * Non-positive amounts, or a full battery, return 0 without changing state or sending updates.
     */
    public int addEnergy(int amount) {
        if (amount <= 0) {
            return 0;
        }

        int accepted = Math.min(amount, getEnergySpace());
        if (accepted <= 0) {
            return 0;
        }

        storedEnergy += accepted;
        updateEnergyLevel();
        syncToClients();
        return accepted;
    }

    /**
     * Returns the amount removed, capped by what is stored. Non-positive requests or an empty
     * battery return 0 with no side effects.
     */
    public int extractEnergy(int amount) {
        if (amount <= 0 || storedEnergy <= 0) {
            return 0;
        }

        int extracted = Math.min(amount, storedEnergy);
        storedEnergy -= extracted;
        updateEnergyLevel();
        syncToClients();
        return extracted;
    }

    /**
     * Skips states that lack ENERGY_LEVEL, and writes the block only when the level actually
     * changes, so no redundant block updates are sent.
     */
    private void updateEnergyLevel() {
        if (level == null || level.isClientSide()) {
            return;
        }

        BlockState state = getBlockState();
        if (!state.hasProperty(ShieldBatteryBlock.ENERGY_LEVEL)) {
            return;
        }

        int nextLevel = energyLevelFor(storedEnergy);
        if (state.getValue(ShieldBatteryBlock.ENERGY_LEVEL) != nextLevel) {
            level.setBlock(worldPosition, state.setValue(ShieldBatteryBlock.ENERGY_LEVEL, nextLevel), Block.UPDATE_ALL);
        }
    }

    /**
     * The level is 0 only when empty and 8 only when full, so any partial charge shows as 1 to 7.
     */
    public static int energyLevelFor(int energy) {
        if (energy <= 0) {
            return 0;
        }
        if (energy >= MAX_STORED_ENERGY) {
            return 8;
        }
        // Integer division rounds down. 10 energy gives 80/400 = 0, which is raised to 1; 200
        // gives 4; 399 gives 3192/400 = 7.
        return Math.max(1, Math.min(7, energy * 8 / MAX_STORED_ENERGY));
    }

    /**
     * Saves only this class's own fields, without position or type, and strips component data
     * before attaching the tag to the stack.
     */
    public void writeToItem(ItemStack stack, HolderLookup.Provider registries) {
        CompoundTag tag = saveCustomOnly(registries);
        removeComponentsFromTag(tag);
        BlockItem.setBlockEntityData(stack, getType(), tag);
    }

    public static int getStoredEnergy(ItemStack stack) {
        // An item with no block-entity data reads as 0 energy. Out-of-range values are clamped the
        // same way as on load.
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null) {
            return 0;
        }
        return Math.max(0, Math.min(MAX_STORED_ENERGY, data.copyTag().getInt("StoredEnergy")));
    }

    private void syncToClients() {
        if (level == null || level.isClientSide()) {
            return;
        }
        // setChanged marks the data for saving. sendBlockUpdated, with the same old and new state,
        // makes the server send the update packet defined below.
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("StoredEnergy", storedEnergy);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing StoredEnergy key reads as 0.
        storedEnergy = Math.max(0, Math.min(MAX_STORED_ENERGY, tag.getInt("StoredEnergy")));
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // loadAdditional sets only the field, so the block's ENERGY_LEVEL is realigned here with
        // the loaded amount.
        updateEnergyLevel();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries StoredEnergy, so clients get the current charge when chunks load.
        // handleUpdateTag reads it back with the same clamping.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so block updates and chunk data share one format.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
