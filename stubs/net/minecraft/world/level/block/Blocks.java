// Stand-in for Minecraft's Blocks: the few vanilla blocks used here, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Every block here is a plain Block without state properties, unlike the game's logs and leaves;
 * leaves join the leaves tag at registration, not from tag data.
 */
public final class Blocks {
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().air().noCollission());
    public static final Block STONE = register("stone",
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block GRASS_BLOCK = register("grass_block", BlockBehaviour.Properties.of().mapColor(MapColor.GRASS).strength(0.6F));
    public static final Block DIRT = register("dirt", BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.5F));
    public static final Block OAK_PLANKS = register("oak_planks", BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F));
    public static final Block OAK_LOG = register("oak_log", BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F));
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block BIRCH_LEAVES = leaves("birch_leaves");

    private Blocks() {
    }

    private static Block leaves(String name) {
        Block block = register(name, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(0.2F).noOcclusion());
        TagLoader.add(BlockTags.LEAVES, ResourceLocation.fromNamespaceAndPath("minecraft", name));
        return block;
    }

    private static Block register(String name, BlockBehaviour.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name), new Block(properties));
    }
}
