// Stand-in for Minecraft's RenderType: a named render state (with its texture, if any), used as a key for buffers.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class RenderType {
    private static final RenderType LINES = new RenderType("lines", null);

    private final String name;
    @Nullable
    private final ResourceLocation texture;

    protected RenderType(String name, @Nullable ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType lines() {
        return LINES;
    }

    public String name() {
        return name;
    }

    /**
     * Equal by name and texture, so repeated entityTranslucent calls give equal keys; Minecraft
     * instead caches one instance per texture.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
