// Stand-in for Minecraft's DiggerItem: a tool that is correct for the blocks in its mineable tag.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends Item {
    private final TagKey<Block> blocks;

    // Stand-in constructor: no tool tier.
    public DiggerItem(TagKey<Block> blocks, Item.Properties properties) {
        super(properties);
        this.blocks = blocks;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return state.is(blocks);
    }
}
