// Stand-in for Minecraft's PlayerAdvancements: records the criteria a player has been awarded.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    // Awarded criteria by advancement id, in award order.
    public final Map<ResourceLocation, Set<String>> awarded = new LinkedHashMap<>();

    public PlayerAdvancements() {
    }

    // True when the criterion belongs to the advancement and was not yet awarded.
    public boolean award(AdvancementHolder advancement, String criterion) {
        if (!advancement.criteria().contains(criterion)) {
            return false;
        }
        return awarded.computeIfAbsent(advancement.id(), id -> new LinkedHashSet<>()).add(criterion);
    }
}
