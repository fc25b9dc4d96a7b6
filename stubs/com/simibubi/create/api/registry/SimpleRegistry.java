// Stand-in for Create's SimpleRegistry: its Multi form, several values per key.
package com.simibubi.create.api.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface SimpleRegistry<K, V> {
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
