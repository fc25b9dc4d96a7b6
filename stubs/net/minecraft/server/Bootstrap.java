// Stand-in for Minecraft's Bootstrap: forces the vanilla content classes to initialise and register.
package net.minecraft.server;

public final class Bootstrap {
    private static final String[] CONTENT = {
        "net.minecraft.core.registries.BuiltInRegistries",
        "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items",
        "net.minecraft.world.item.enchantment.Enchantments",
        "net.minecraft.world.entity.EntityType",
        "net.minecraft.sounds.SoundEvents",
        "net.minecraft.core.particles.ParticleTypes",
    };
    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    /**
     * This only loads the listed classes. Minecraft's bootStrap also freezes the built-in
     * registries and redirects standard output.
     */
    public static synchronized void bootStrap() {
        if (isBootstrapped) {
            return;
        }
        isBootstrapped = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : CONTENT) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Missing vanilla content class " + name, e);
            }
        }
    }
}
