/*
 * Projector block that only supplies its tooltip translation key to ShieldModuleBlock.
 */
package com.altefen.modum.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DirectionalShieldProjectorBlock extends ShieldModuleBlock {
    public DirectionalShieldProjectorBlock(BlockBehaviour.Properties properties) {
        super("tooltip.shieldgrid.directional_shield_projector", properties);
    }
}
