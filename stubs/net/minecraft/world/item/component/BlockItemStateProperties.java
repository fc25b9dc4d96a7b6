// Stand-in for Minecraft's BlockItemStateProperties: block state values an item applies when placed.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

/**
 * Keys here are Property objects with typed values, unlike Minecraft's component, which maps
 * property names to string values.
 */
public record BlockItemStateProperties(Map<Property<?>, Comparable<?>> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(properties);
        copy.put(property, value);
        return new BlockItemStateProperties(Map.copyOf(copy));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T get(Property<T> property) {
        return (T) properties.get(property);
    }

    public BlockState apply(BlockState state) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : properties.entrySet()) {
            if (state.hasProperty(entry.getKey())) {
                state = setUnchecked(state, entry.getKey(), entry.getValue());
            }
        }
        return state;
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState setUnchecked(BlockState state, Property property, Comparable value) {
        return state.setValue(property, value);
    }
}
