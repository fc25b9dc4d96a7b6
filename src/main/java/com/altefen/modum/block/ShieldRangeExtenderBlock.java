/*
 * Adds an ACTIVE light to a module block and keeps it in step with the shield network. Once lit
 * and scheduled, each block tick asks the energy network for its controllers. It then either
 * reschedules itself or turns dark.
 */
package com.altefen.modum.block;

import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.shield.ShieldEnergyNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ShieldRangeExtenderBlock extends ShieldModuleBlock {
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public ShieldRangeExtenderBlock(String tooltipKey, BlockBehaviour.Properties properties) {
        super(tooltipKey, properties);
        // Builds on the parent's default, which already has FACING NORTH, and adds ACTIVE false.
        registerDefaultState(defaultBlockState().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent call adds FACING. Leaving it out would make the parent constructor's
        // setValue(FACING) fail.
        super.createBlockStateDefinition(builder);
        builder.add(ACTIVE);
    }

    /**
     * Scheduled by the controller that lit it: stays lit while an active shield controller is in
     * its network, checking again every 20 ticks, and goes dark otherwise.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A dark extender does not reschedule, so the check loop ends here.
        if (!state.getValue(ACTIVE)) {
            return;
        }
        // The extender stays lit while any controller found from this position reports an active
        // shield. Finding no controllers counts as unpowered.
        boolean powered = ShieldEnergyNetwork.scanSources(level, pos).controllers().stream()
                .anyMatch(KalkanBlockEntity::isShieldActive);
        if (powered) {
            level.scheduleTick(pos, this, 20);
        } else {
            // UPDATE_ALL notifies neighbours and clients of the change.
            level.setBlock(pos, state.setValue(ACTIVE, false), Block.UPDATE_ALL);
        }
    }
}
