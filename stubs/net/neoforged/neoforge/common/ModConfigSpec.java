// Stand-in for NeoForge's ModConfigSpec: typed config values with defaults and ranges, loaded from a TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = new LinkedHashMap<>(sectionComments);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    // Stand-in: reads the TOML file; missing, mistyped or out-of-range values take their default and the file is
    // (re)written when anything had to be corrected or the file did not exist.
    public void loadOrCreate(Path file) {
        CommentedConfig read = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                read = TomlFormat.instance().createParser().parse(reader);
            } catch (IOException | RuntimeException e) {
                read = null;
            }
        }
        boolean corrected = read == null;
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            Object raw = read == null ? null : read.get(value.path);
            corrected |= !value.accept(raw);
            out.set(value.path, value.get());
            if (value.comment != null) {
                out.setComment(value.path, value.comment);
            }
        }
        sectionComments.forEach(out::setComment);
        loaded = true;
        if (corrected) {
            try {
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                TomlFormat.instance().createWriter().write(out, file, WritingMode.REPLACE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            currentPath.addAll(Arrays.asList(name.split("\\.")));
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalStateException("Attempted to pop " + count + " sections, only " + currentPath.size() + " open");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, rangeComment(min, max), min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, rangeComment(min, max), min, max));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T result = consumer.apply(this);
            return Pair.of(result, build());
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Unclosed config sections: " + currentPath);
            }
            return new ModConfigSpec(values, sectionComments);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> existing : values) {
                if (existing.path.equals(value.getPath())) {
                    throw new IllegalArgumentException("Config value defined twice: " + String.join(".", value.getPath()));
                }
            }
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        private String takeComment() {
            String taken = comment;
            comment = null;
            return taken;
        }

        private String rangeComment(Object min, Object max) {
            String base = takeComment();
            String range = "Range: " + min + " ~ " + max;
            return base == null ? range : base + "\n" + range;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> converter;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> converter) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.converter = converter;
        }

        @Override
        public T get() {
            // Before loading, this returns the default, whereas NeoForge throws
            // IllegalStateException when a value is read before its config is loaded.
            return value != null ? value : defaultValue;
        }

        public List<String> getPath() {
            return Collections.unmodifiableList(path);
        }

        // Takes the raw file value; returns false when it was missing or invalid and the default is used.
        boolean accept(Object raw) {
            T converted = raw == null ? null : converter.apply(raw);
            value = converted != null ? converted : defaultValue;
            return converted != null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, raw -> {
                if (raw instanceof Integer || raw instanceof Long) {
                    long v = ((Number) raw).longValue();
                    return v >= min && v <= max ? (int) v : null;
                }
                return null;
            });
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment, raw -> {
                if (raw instanceof Number n) {
                    double v = n.doubleValue();
                    return v >= min && v <= max ? v : null;
                }
                return null;
            });
        }
    }
}
