// Stand-in for Minecraft's TranslatableContents: a translation key resolved through Language when read, with %s / %1$s args.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.locale.Language;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String resolve() {
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        return format(format);
    }

    private String arg(int index) {
        if (index < 0 || index >= args.length) {
            throw new IllegalArgumentException("Missing argument " + index + " for " + key);
        }
        Object a = args[index];
        // Component arguments are flattened to plain text here. Minecraft's TranslatableContents
        // keeps them as components, with their style.
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    // %s takes the next argument, %N$s argument N, %% is a percent sign; a bad pattern leaves the text as is.
    private String format(String format) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        try {
            for (int i = 0; i < format.length(); i++) {
                char c = format.charAt(i);
                if (c != '%' || i + 1 >= format.length()) {
                    out.append(c);
                    continue;
                }
                char d = format.charAt(i + 1);
                if (d == '%') {
                    out.append('%');
                    i++;
                } else if (d == 's') {
                    out.append(arg(next++));
                    i++;
                } else {
                    int j = i + 1;
                    while (j < format.length() && Character.isDigit(format.charAt(j))) {
                        j++;
                    }
                    if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                        out.append(arg(Integer.parseInt(format.substring(i + 1, j)) - 1));
                        i = j + 1;
                    } else {
                        throw new IllegalArgumentException("Unsupported format: '" + format + "'");
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            return format;
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
