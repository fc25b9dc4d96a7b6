// Stand-in for Minecraft's Holder: a reference to a (possibly registered) value.
package net.minecraft.core;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    default boolean isBound() {
        return true;
    }

    // A registry entry's holder: its key always, its value once bound.
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        public Reference(ResourceKey<T> key) {
            this.key = key;
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            }
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        /**
         * Rebinding to a different value throws here, unlike Minecraft's bindValue, which just
         * overwrites the value.
         */
        public void bind(T value) {
            if (this.value != null && this.value != value) {
                throw new IllegalStateException("Holder " + key + " already bound");
            }
            this.value = Objects.requireNonNull(value);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
