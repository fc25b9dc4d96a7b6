// Stand-in for Create's SimpleRegistry: plain key to value associations (Multi: several values per key).
package com.simibubi.create.api.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface SimpleRegistry<K, V> {
    void register(K key, V value);

    V get(K key);

    static <K, V> SimpleRegistry<K, V> create() {
        Map<K, V> map = new HashMap<>();
        return new SimpleRegistry<>() {
            @Override
            public void register(K key, V value) {
                if (map.putIfAbsent(key, value) != null) {
                    throw new IllegalArgumentException("Already registered: " + key);
                }
            }

            @Override
            public V get(K key) {
                return map.get(key);
            }
        };
    }

    interface Multi<K, V> {
        void add(K key, V value);

        List<V> get(K key);

        static <K, V> Multi<K, V> create() {
            Map<K, List<V>> map = new HashMap<>();
            return new Multi<>() {
                @Override
                public void add(K key, V value) {
                    map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                }

                @Override
                public List<V> get(K key) {
                    return List.copyOf(map.getOrDefault(key, List.of()));
                }
            };
        }
    }
}
