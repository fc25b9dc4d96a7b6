// Stand-in for Minecraft's ParticleEngine: the registry of particle providers (filled by RegisterParticleProvidersEvent).
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

public class ParticleEngine {
    private static final Map<ParticleType<?>, ParticleProvider<?>> PROVIDERS = new HashMap<>();

    /**
     * Providers live in one static map here, unlike Minecraft's ParticleEngine, which keeps them
     * per engine instance.
     */
    public static <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        // The sprite set holds one sprite named after the type's registry id (or
        // minecraft:missingno), unlike Minecraft, which loads sprites from the particle's
        // definition file.
        TextureAtlasSprite sprite = new TextureAtlasSprite(id == null
                ? ResourceLocation.fromNamespaceAndPath("minecraft", "missingno") : id);
        register(type, registration.create(new Sprites(List.of(sprite))));
    }

    /** Creates a particle through the provider registered for the options' type; null if there is none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static Particle createParticle(ParticleOptions options, ClientLevel level, double x, double y, double z,
                                          double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) PROVIDERS.get(options.getType());
        return provider == null ? null : provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private record Sprites(List<TextureAtlasSprite> sprites) implements SpriteSet {
        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.get(random.nextInt(sprites.size()));
        }
    }
}
