// Stand-in for Minecraft's Enchantments: the POWER key and an ENCHANTMENT registry put in BuiltInRegistries.REGISTRY.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    // Stand-in: the enchantment registry (data-driven in the game).
    public static final MappedRegistry<Enchantment> REGISTRY = new MappedRegistry<>(Registries.ENCHANTMENT);
    public static final ResourceKey<Enchantment> POWER = register("power", 5);

    static {
        Registry.register(BuiltInRegistries.REGISTRY, Registries.ENCHANTMENT.location(), REGISTRY);
    }

    private Enchantments() {
    }

    // Stand-in: loads this class so the registry exists before lookups.
    public static void bootstrap() {
    }

    private static ResourceKey<Enchantment> register(String name, int maxLevel) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", name);
        REGISTRY.register(id, new Enchantment(Component.translatable("enchantment.minecraft." + name), maxLevel));
        return ResourceKey.create(Registries.ENCHANTMENT, id);
    }
}
