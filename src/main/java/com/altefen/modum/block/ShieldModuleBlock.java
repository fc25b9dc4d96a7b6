/*
 * Gives each plain module block a facing and its own tooltip line. The facing comes from where the
 * placer looks, and the tooltip key is fixed per block instance.
 */
package com.altefen.modum.block;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A plain network module (projector, capacitor, stabilizer); the energy network finds it by block.
 */
public class ShieldModuleBlock extends Block {
    /**
     * Created without a filter, so all six directions, up and down included, are allowed.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    private final String tooltipKey;

    public ShieldModuleBlock(String tooltipKey, BlockBehaviour.Properties properties) {
        super(properties);
        this.tooltipKey = tooltipKey;
        // NORTH is only the default; placement always replaces it with the looked-at direction.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * Faces the way the placer looks, so a directional wall stands away from the placer.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getNearestLookingDirection can give UP or DOWN, so placing while looking straight down
        // faces the module DOWN.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // tooltipKey is a translation key, added after the default lines.
        tooltip.add(Component.translatable(tooltipKey));
    }
}
