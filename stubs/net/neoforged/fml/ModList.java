// Stand-in for FML's ModList: answers which mod ids count as loaded (the launcher's mods plus system property standin.mods).
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge", "shieldgrid"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        if (loaded.contains(modId)) {
            return true;
        }
        for (String id : System.getProperty("standin.mods", "").split(",")) {
            if (id.trim().equals(modId)) {
                return true;
            }
        }
        return false;
    }

    // Stand-in: the launcher adds the mod it found.
    public void addLoaded(String modId) {
        loaded.add(modId);
    }
}
