// Stand-in for Minecraft's Language: en_us translations read from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Language {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Language instance;

    private final Map<String, String> entries;

    protected Language(Map<String, String> entries) {
        this.entries = entries;
    }

    /**
     * Loads on first call and then keeps that instance; the game's default instance holds only its
     * own en_us.json, while this stub merges the en_us.json of every namespace on the class path,
     * a key in a later file replacing an earlier one.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language(loadClasspath());
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    private static Map<String, String> loadClasspath() {
        Map<String, String> out = new HashMap<>();
        for (URL url : findLangFiles()) {
            try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    // Values are kept as written; the game's loader turns %d and %f format codes
                    // into %s.
                    if (e.getValue().isJsonPrimitive()) {
                        out.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read language file " + url, e);
            }
        }
        return out;
    }

    // Lang files inside "assets" folders or jars on the class loader, plus the plain class path entries.
    private static Set<URL> findLangFiles() {
        Set<URL> found = new LinkedHashSet<>();
        List<File> roots = new ArrayList<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = Language.class.getClassLoader();
            }
            Enumeration<URL> dirs = loader.getResources("assets");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    roots.add(new File(url.toURI()).getParentFile());
                } else {
                    URLConnection c = url.openConnection();
                    if (c instanceof JarURLConnection jar) {
                        roots.add(new File(jar.getJarFileURL().toURI()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list class path assets", e);
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(new File(entry));
            }
        }
        for (File root : new LinkedHashSet<>(roots)) {
            try {
                scan(root.getAbsoluteFile(), found);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan " + root, e);
            }
        }
        return found;
    }

    private static void scan(File root, Set<URL> found) throws IOException {
        if (root.isDirectory()) {
            File[] namespaces = new File(root, "assets").listFiles(File::isDirectory);
            if (namespaces != null) {
                for (File ns : namespaces) {
                    Path lang = ns.toPath().resolve("lang/en_us.json");
                    if (Files.isRegularFile(lang)) {
                        found.add(lang.toUri().toURL());
                    }
                }
            }
        } else if (root.isFile() && root.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(root)) {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                    String name = en.nextElement().getName();
                    if (LANG_ENTRY.matcher(name).matches()) {
                        found.add(URI.create("jar:" + root.toURI() + "!/" + name).toURL());
                    }
                }
            }
        }
    }
}
