/*
 * Ties the radar block to its entity. A plain right-click on the server opens the radar menu, and
 * a server-only ticker runs the entity. A survival break with the right tool drops one item that
 * the entity writes its data into. The block defines no state properties of its own.
 */
package com.altefen.modum.block;

import com.altefen.modum.block.entity.ModBlockEntities;
import com.altefen.modum.block.entity.ShieldRadarBlockEntity;
import com.altefen.modum.menu.ShieldRadarMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Jams shields in range; its upgrades and cooldown travel with the item when broken.
 */
public class ShieldRadarBlock extends Block implements EntityBlock {

    /**
     * No properties and no default state change, so the block has a single state.
     */
    public ShieldRadarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Acts only on the server and only when a radar entity sits at pos. The position travels
        // in the packet to the client menu.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof ShieldRadarBlockEntity) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new ShieldRadarMenu(containerId, inventory, pos),
                    state.getBlock().getName()), buffer -> buffer.writeBlockPos(pos));
        }
        // Returns success on both sides, even when nothing opened.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // There is no drop on the client, in creative or without the right tool. The dropped stack
        // is this block as a fresh item.
        if (!level.isClientSide() && !player.isCreative() && player.hasCorrectToolForDrops(state)
                && level.getBlockEntity(pos) instanceof ShieldRadarBlockEntity radar) {
            ItemStack stack = new ItemStack(this);
            // Entity data goes onto the stack before it is spawned, and the super call still runs
            // afterwards.
            radar.writeToItem(stack, level.registryAccess());
            popResource(level, pos, stack);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Uses the entity's static factory rather than a constructor.
        return ShieldRadarBlockEntity.create(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A server-only ticker for the SHIELD_RADAR type; the cast depends on the type check.
        return level.isClientSide() || type != ModBlockEntities.SHIELD_RADAR.get() ? null
                : (tickLevel, tickPos, tickState, blockEntity) ->
                        ShieldRadarBlockEntity.serverTick(tickLevel, tickPos, tickState, (ShieldRadarBlockEntity) blockEntity);
    }
}
