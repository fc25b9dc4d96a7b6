/*
 * Serves one block class for the controller and every grid tier, with the ShieldTier given to the
 * constructor telling them apart. Placement is refused when the held item's shield size would
 * overlap an existing shield. The placed block hands state, placer and item to its block entity,
 * and a plain right-click on the server opens the control menu. A survival break with the right
 * tool drops one item written by the entity. Static helpers let other code read size and activity
 * at any position.
 */
package com.altefen.modum.block;

import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.block.entity.ModBlockEntities;
import com.altefen.modum.menu.ShieldControlMenu;
import com.altefen.modum.shield.ShieldPlacementRules;
import com.altefen.modum.shield.ShieldTier;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The shield controller and the three grid tiers: one block class, told apart by tier.
 */
public class KalkanBlock extends Block implements EntityBlock {
    /**
     * Only the default false is set in this class; isShieldActive reads the block entity, not this
     * property.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * Fixed per block instance; the fallback size in getShieldSize comes from it.
     */
    private final ShieldTier tier;

    public KalkanBlock(ShieldTier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
        registerDefaultState(defaultBlockState().setValue(ACTIVE, false));
    }

    public ShieldTier getTier() {
        return tier;
    }

    /**
     * Prefers the block entity's size. It falls back to the tier size when the block is a
     * KalkanBlock without a matching entity, and gives 0 for any other block, so a stone position
     * reads as size 0.
     */
    public static int getShieldSize(BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof KalkanBlockEntity shield) {
            return shield.getShieldSize();
        }
        if (level.getBlockState(pos).getBlock() instanceof KalkanBlock kalkanBlock) {
            return kalkanBlock.getTier().getSize();
        }
        return 0;
    }

    public static boolean isShieldActive(BlockGetter level, BlockPos pos) {
        // False for any position without a KalkanBlockEntity, whatever the block's ACTIVE property
        // says.
        return level.getBlockEntity(pos) instanceof KalkanBlockEntity shield && shield.isShieldActive();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    /**
     * Refuses placement when the new shield's box would overlap an existing shield.
     */
    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        // The size is read from the held item rather than from this block's tier.
        int size = KalkanBlockEntity.getItemShieldSize(context.getItemInHand());
        // The test is centred on the middle of the clicked block. Returning null makes the game
        // cancel the placement.
        if (ShieldPlacementRules.overlapsExistingShield(context.getLevel(), pos, Vec3.atCenterOf(pos), size)) {
            return null;
        }
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.getBlockEntity(pos) instanceof KalkanBlockEntity shield) {
            // The entity receives the placed state, the placer (possibly null) and the item stack.
            shield.onPlaced(state, placer, stack);
        }
    }

    /**
     * Sneak-use is left to the client zone preview.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // Reached only without sneaking. On the client the instanceof check fails, so only the
        // success result is returned.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof KalkanBlockEntity) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new ShieldControlMenu(containerId, inventory, pos),
                    state.getBlock().getName()), buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Drops one stack carrying the shield's data; owner data is cleared when someone else breaks it.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative breaks and breaks without the right tool skip this drop, and the client never
        // builds it.
        if (!level.isClientSide() && !player.isCreative() && player.hasCorrectToolForDrops(state)
                && level.getBlockEntity(pos) instanceof KalkanBlockEntity shield) {
            ItemStack stack = new ItemStack(this);
            // isOwner is negated, so a break by the owner passes false and a break by anyone else
            // passes true.
            shield.writeToItem(stack, level.registryAccess(), state, !shield.isOwner(player));
            // popResource spawns the stack as an item entity at pos. The super call runs
            // afterwards, and its result is the state returned.
            popResource(level, pos, stack);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Entity-specific lines follow the default tooltip lines.
        KalkanBlockEntity.appendItemTooltip(stack, tooltip);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return KalkanBlockEntity.create(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker exists only on the server and only for the KALKAN block entity type, which
        // the cast depends on.
        return level.isClientSide() || type != ModBlockEntities.KALKAN.get() ? null
                : (tickLevel, tickPos, tickState, blockEntity) ->
                        KalkanBlockEntity.serverTick(tickLevel, tickPos, tickState, (KalkanBlockEntity) blockEntity);
    }
}
