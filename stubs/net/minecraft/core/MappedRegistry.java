// Stand-in for Minecraft's MappedRegistry: a registry kept in insertion order with holders per id.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keysByValue = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Registration is accepted at any time, as nothing here freezes the registry, unlike
     * Minecraft, where registering into a frozen registry throws.
     */
    public <E extends T> E register(ResourceLocation id, E value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value for " + id + " in " + key);
        }
        Holder.Reference<T> holder = getOrCreateHolder(id);
        if (holder.isBound()) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key);
        }
        if (keysByValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice in " + key + ": " + id);
        }
        holder.bind(value);
        keysByValue.put(value, id);
        values.add(value);
        return value;
    }

    public Holder.Reference<T> getOrCreateHolder(ResourceLocation id) {
        return holders.computeIfAbsent(id, i -> new Holder.Reference<T>(ResourceKey.create(key, i)));
    }

    @Override
    public ResourceLocation getKey(T value) {
        return keysByValue.get(value);
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : holders.get(id);
        return holder != null && holder.isBound() ? holder.value() : null;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        // Returns a fresh mutable copy, unlike Minecraft's unmodifiable view of its keys.
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (T value : values) {
            out.add(keysByValue.get(value));
        }
        return out;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        Holder.Reference<T> holder = holders.get(id);
        return holder != null && holder.isBound() ? Optional.of(holder) : Optional.empty();
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(values).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
