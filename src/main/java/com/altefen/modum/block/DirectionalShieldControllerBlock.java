/*
 * Connects a placed controller block to its block entity. Placement hands the placer to the
 * entity, and a plain right-click on the server opens the directional shield menu for this
 * position. A server-only ticker drives the entity every tick. The block itself keeps only the
 * ACTIVE flag; all other state lives in the block entity.
 */
package com.altefen.modum.block;

import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.ModBlockEntities;
import com.altefen.modum.menu.DirectionalShieldMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
 * Drives a directional projector's wall; ACTIVE while the wall is up.
 */
public class DirectionalShieldControllerBlock extends Block implements EntityBlock {
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public DirectionalShieldControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every new controller starts with ACTIVE false. The property is already in the state
        // definition here, because the Block constructor calls createBlockStateDefinition before
        // this line runs.
        registerDefaultState(defaultBlockState().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placer is nullable and is passed on unchanged. Nothing happens if the entity at pos
        // is missing or of another type.
        if (level.getBlockEntity(pos) instanceof DirectionalShieldControllerBlockEntity controller) {
            controller.onPlaced(placer);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the server side opens the menu. The buffer writer puts pos into the open-menu
        // packet so the client can build its side of the menu for the same block.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof DirectionalShieldControllerBlockEntity) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new DirectionalShieldMenu(containerId, inventory, pos),
                    state.getBlock().getName()), buffer -> buffer.writeBlockPos(pos));
        }
        // Reports success on both sides even when no menu opened, so the click is consumed either
        // way.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return DirectionalShieldControllerBlockEntity.create(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client or for any other block entity type. The cast in the
        // lambda relies on that type check.
        return level.isClientSide() || type != ModBlockEntities.DIRECTIONAL_SHIELD_CONTROLLER.get() ? null
                : (tickLevel, tickPos, tickState, blockEntity) -> DirectionalShieldControllerBlockEntity.serverTick(
                        tickLevel, tickPos, tickState, (DirectionalShieldControllerBlockEntity) blockEntity);
    }
}
