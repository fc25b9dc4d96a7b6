/*
 * Ties a generator block to its block entity. A plain right-click on the server opens the
 * generator menu, and a server-only ticker runs the entity. When the block is replaced by a
 * different block, the entity's contents are dropped before the base removal logic runs. LIT is
 * the only state property.
 */
package com.altefen.modum.block;

import com.altefen.modum.block.entity.ModBlockEntities;
import com.altefen.modum.block.entity.ShieldGeneratorBlockEntity;
import com.altefen.modum.menu.ShieldGeneratorMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Burns fuel into network energy; LIT while producing.
 */
public class ShieldGeneratorBlock extends Block implements EntityBlock {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public ShieldGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts unlit; the property is already registered because the Block constructor has
        // called createBlockStateDefinition.
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only a ServerPlayer opens the menu, and pos goes into the packet so the client side can
        // find the same block.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof ShieldGeneratorBlockEntity) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new ShieldGeneratorMenu(containerId, inventory, pos),
                    state.getBlock().getName()), buffer -> buffer.writeBlockPos(pos));
        }
        // Consumes the click on both sides whether or not a menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Spills the fuel and buckets only when the block is really replaced, not on a LIT change.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // state.is(newState.getBlock()) is true when only a property changes. Turning LIT from
        // false to true therefore keeps the contents, while breaking the block into air drops
        // them.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ShieldGeneratorBlockEntity generator) {
            // The generator is passed as the container, and every one of its slots is spilled at
            // pos.
            Containers.dropContents(level, pos, generator);
        }
        // Called after the drop, because the base removal takes the block entity away once the
        // block changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ShieldGeneratorBlockEntity.create(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client or for another entity type; the cast relies on that
        // check.
        return level.isClientSide() || type != ModBlockEntities.SHIELD_GENERATOR.get() ? null
                : (tickLevel, tickPos, tickState, blockEntity) ->
                        ShieldGeneratorBlockEntity.serverTick(tickLevel, tickPos, tickState, (ShieldGeneratorBlockEntity) blockEntity);
    }
}
