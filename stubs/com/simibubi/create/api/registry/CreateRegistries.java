// Stand-in for Create's CreateRegistries: the display source registry key, with its registry put in BuiltInRegistries.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.behaviour.display.DisplaySource;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreateRegistries {
    public static final ResourceKey<Registry<DisplaySource>> DISPLAY_SOURCE =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", "display_source"));

    static {
        if (BuiltInRegistries.byKey(DISPLAY_SOURCE) == null) {
            BuiltInRegistries.REGISTRY.register(DISPLAY_SOURCE.location(), new MappedRegistry<>(DISPLAY_SOURCE));
        }
    }

    private CreateRegistries() {
    }
}
