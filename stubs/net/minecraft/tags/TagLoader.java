// Stand-in for Minecraft's TagLoader: tag members read once from data/<ns>/tags/<registry>/<path>.json on the classpath, plus code-added entries.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

public final class TagLoader {
    private static final Map<TagKey<?>, Set<ResourceLocation>> ADDED = new HashMap<>();
    private static final Map<TagKey<?>, Set<ResourceLocation>> RESOLVED = new HashMap<>();

    private TagLoader() {
    }

    public static synchronized boolean contains(TagKey<?> tag, ResourceLocation id) {
        return resolve(tag, new HashSet<>()).contains(id);
    }

    public static synchronized void add(TagKey<?> tag, ResourceLocation id) {
        ADDED.computeIfAbsent(tag, t -> new HashSet<>()).add(id);
        RESOLVED.clear();
    }

    private static Set<ResourceLocation> resolve(TagKey<?> tag, Set<TagKey<?>> visiting) {
        Set<ResourceLocation> cached = RESOLVED.get(tag);
        if (cached != null) {
            return cached;
        }
        Set<ResourceLocation> members = new HashSet<>(ADDED.getOrDefault(tag, Set.of()));
        if (visiting.add(tag)) {
            for (String entry : readEntries(tag)) {
                if (entry.startsWith("#")) {
                    TagKey<?> nested = new TagKey<>(tag.registry(), ResourceLocation.parse(entry.substring(1)));
                    members.addAll(resolve(nested, visiting));
                } else {
                    members.add(ResourceLocation.parse(entry));
                }
            }
            visiting.remove(tag);
        }
        RESOLVED.put(tag, members);
        return members;
    }

    // Every classpath file of the tag, "values" entries as strings or {"id": ...} objects.
    private static Set<String> readEntries(TagKey<?> tag) {
        String path = "data/" + tag.location().getNamespace() + "/tags/" + tag.registry().location().getPath()
                + "/" + tag.location().getPath() + ".json";
        Set<String> out = new HashSet<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = TagLoader.class.getClassLoader();
            }
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // This stub merges every file it finds, ignores a "replace" flag, and takes
                    // {"id": ...} entries even when they are marked not required; in the game,
                    // replace discards entries from earlier packs, and optional entries that are
                    // missing are skipped.
                    if (json.has("values")) {
                        for (JsonElement e : json.getAsJsonArray("values")) {
                            out.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read tag file " + path, e);
        }
        return out;
    }
}
