// Stand-in for Minecraft's ServerAdvancementManager: advancements read from data/<ns>/advancement/<path>.json.
package net.minecraft.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Optional<AdvancementHolder>> cache = new HashMap<>();

    /**
     * Each id is read from the classpath on its first get, and misses are cached too. Minecraft
     * loads all advancements from data packs on reload.
     */
    public synchronized AdvancementHolder get(ResourceLocation id) {
        return cache.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null);
    }

    private static Optional<AdvancementHolder> load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ServerAdvancementManager.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> criteria = new ArrayList<>();
            if (root.has("criteria")) {
                // Only the criterion names are kept.
                criteria.addAll(root.getAsJsonObject("criteria").keySet());
            }
            return Optional.of(new AdvancementHolder(id, List.copyOf(criteria)));
        } catch (Exception e) {
            throw new IllegalStateException("Bad advancement " + path, e);
        }
    }
}
