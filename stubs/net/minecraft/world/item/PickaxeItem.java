// Stand-in for Minecraft's PickaxeItem: a digger for the minecraft:mineable/pickaxe block tag.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class PickaxeItem extends DiggerItem {
    // Stand-in constructor: no tool tier.
    public PickaxeItem(Item.Properties properties) {
        super(BlockTags.MINEABLE_WITH_PICKAXE, properties);
    }
}
