// Stand-in for Minecraft's DataComponents: the item data component keys the mod uses.
package net.minecraft.core.component;

import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = new DataComponentType<>("minecraft:block_entity_data");
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = new DataComponentType<>("minecraft:block_state");

    private DataComponents() {
    }
}
