// Stand-in for NeoForge's DeferredBlock: a deferred holder of a block that is also an ItemLike.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(ResourceKey<? extends Registry<Block>> registryKey, ResourceLocation id) {
        super(registryKey, id);
    }

    @Override
    public Item asItem() {
        return get().asItem();
    }
}
