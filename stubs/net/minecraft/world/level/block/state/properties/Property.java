// Stand-in for Minecraft's Property: a named block-state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    @Override
    public boolean equals(Object o) {
        return o instanceof Property<?> p && p.getClass() == getClass() && p.name.equals(name)
                && p.getPossibleValues().equals(getPossibleValues());
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + getPossibleValues().hashCode();
    }

    @Override
    public String toString() {
        // Gives just the name; Minecraft's toString also lists the value class and possible
        // values.
        return name;
    }
}
