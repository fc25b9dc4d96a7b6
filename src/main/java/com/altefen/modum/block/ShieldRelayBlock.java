/*
 * Links two relay blocks through two sneak-clicks. Each player's half-finished link sits in a
 * static map keyed by player UUID and shared by all relays. A plain click on the server opens the
 * relay menu and shows a preview of the linked pair, and placing a relay lets its entity claim the
 * placer. The entity does the linking, the owner and distance checks, and its own server ticking.
 */
package com.altefen.modum.block;

import com.altefen.modum.block.entity.ModBlockEntities;
import com.altefen.modum.block.entity.ShieldRelayBlockEntity;
import com.altefen.modum.menu.ShieldRelayMenu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
 * Carries network energy to a linked relay. Sneak-use the relay on the energy-source side first,
 * then the other one; sneak-use the first again to forget it.
 */
public class ShieldRelayBlock extends Block implements EntityBlock {
    public static final BooleanProperty LINKED = BooleanProperty.create("linked");
    /**
     * Passed to showLinkedPairPreview each time the menu opens.
     */
    public static final int LINK_PREVIEW_TICKS = 80;

    // The relay each player picked first, waiting for the second one.
    private static final Map<UUID, PendingLink> PENDING_LINKS = new HashMap<>();

    public ShieldRelayBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts with LINKED false.
        registerDefaultState(defaultBlockState().setValue(LINKED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LINKED);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a Player placer is handed over; a null or non-player placer leaves the claim
        // untouched here.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof ShieldRelayBlockEntity relay) {
            relay.claimIfMissing(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // On the client, and when no relay entity is at pos, the click is only reported as
        // success.
        if (!(player instanceof ServerPlayer serverPlayer) || !(level.getBlockEntity(pos) instanceof ShieldRelayBlockEntity relay)) {
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        // Sneaking drives linking, so the menu never opens on a sneak-click.
        if (player.isShiftKeyDown()) {
            handleLinkClick(level, pos, player, relay);
        } else {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new ShieldRelayMenu(containerId, inventory, pos),
                    state.getBlock().getName()), buffer -> buffer.writeBlockPos(pos));
            relay.showLinkedPairPreview(LINK_PREVIEW_TICKS);
        }
        // Reached only on the server.
        return InteractionResult.SUCCESS;
    }

    private static void handleLinkClick(Level level, BlockPos pos, Player player, ShieldRelayBlockEntity relay) {
        // The pending entry is taken out first, so every click after a first pick uses it up.
        PendingLink pending = PENDING_LINKS.remove(player.getUUID());
        // With no pick yet, or a pick in another level, this relay becomes the new first pick and
        // replaces the old one.
        if (pending == null || pending.level() != level) {
            // immutable() keeps the stored position from changing if pos was a mutable position.
            PENDING_LINKS.put(player.getUUID(), new PendingLink(level, pos.immutable()));
            return;
        }
        // Clicking the same relay twice ends here. The entry was already removed, so this forgets
        // the pick.
        if (pending.pos().equals(pos)) {
            return;
        }
        // The first relay becomes the provider end; linkTo checks ownership and distance itself.
        if (level.getBlockEntity(pending.pos()) instanceof ShieldRelayBlockEntity provider) {
            // For example, sneak-clicking A then B in one level calls A.linkTo(player, B). If A
            // was broken in between, the pick is dropped with no link.
            provider.linkTo(player, relay);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShieldRelayBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A server-only ticker for the SHIELD_RELAY type; the cast depends on the type check.
        return level.isClientSide() || type != ModBlockEntities.SHIELD_RELAY.get() ? null
                : (tickLevel, tickPos, tickState, blockEntity) ->
                        ShieldRelayBlockEntity.serverTick(tickLevel, tickPos, tickState, (ShieldRelayBlockEntity) blockEntity);
    }

    /**
     * Level is stored so that a pick made in one level is never paired with a relay in another.
     */
    private record PendingLink(Level level, BlockPos pos) {
    }
}
