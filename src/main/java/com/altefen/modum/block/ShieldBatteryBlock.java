/*
 * Keeps a battery's charge visible and portable. Placement sets ENERGY_LEVEL from the energy
 * stored on the held item, and a survival break with the right tool drops one stack that the block
 * entity writes its data into. The tooltip shows the item's stored energy against the fixed
 * maximum.
 */
package com.altefen.modum.block;

import com.altefen.modum.block.entity.ShieldBatteryBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Stores energy for the network; the stored energy travels with the item when broken.
 */
public class ShieldBatteryBlock extends Block implements EntityBlock {
    /**
     * Nine display steps, 0 to 8; energyLevelFor maps stored energy into this range.
     */
    public static final IntegerProperty ENERGY_LEVEL = IntegerProperty.create("energy_level", 0, 8);

    public ShieldBatteryBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(ENERGY_LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ENERGY_LEVEL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Read from the item so the placed block shows the item's charge from its first state.
        int energy = ShieldBatteryBlockEntity.getStoredEnergy(context.getItemInHand());
        return defaultBlockState().setValue(ENERGY_LEVEL, ShieldBatteryBlockEntity.energyLevelFor(energy));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The drop is skipped on the client, in creative and without the right tool.
        if (!level.isClientSide() && !player.isCreative() && player.hasCorrectToolForDrops(state)
                && level.getBlockEntity(pos) instanceof ShieldBatteryBlockEntity battery) {
            ItemStack stack = new ItemStack(this);
            // Only the entity writes the stack data. The super call to playerWillDestroy still
            // runs after the drop.
            battery.writeToItem(stack, level.registryAccess());
            popResource(level, pos, stack);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Both numbers are passed as arguments to the translation key, stored energy first and
        // maximum second.
        tooltip.add(Component.translatable("tooltip.shieldgrid.battery_energy",
                ShieldBatteryBlockEntity.getStoredEnergy(stack), ShieldBatteryBlockEntity.MAX_STORED_ENERGY));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Built directly with the constructor, unlike the blocks here that use a static create
        // factory.
        return new ShieldBatteryBlockEntity(pos, state);
    }
}
