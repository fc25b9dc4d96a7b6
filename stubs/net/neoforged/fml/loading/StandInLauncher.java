// Stand-in for the FML loader start: finds the mod, builds its bus, fires the loading events, opens a server level and ticks it.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class StandInLauncher {
    public static final int FLOOR_Y = 64;
    public static final int FLOOR_RADIUS = 16;
    private static final String MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESCRIPTOR = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static StandInLauncher current;

    public final String modId;
    public final IEventBus modBus;
    public final ModContainer container;
    public final Object mod;
    public final Path runDir;
    private final List<Class<?>> subscriberClasses = new ArrayList<>();
    private final Set<Class<?>> registeredSubscribers = new HashSet<>();
    private MinecraftServer server;
    private ServerLevel level;
    private boolean client;

    // Starts the host once per JVM (later calls return it, adding the client when asked for).
    public static synchronized StandInLauncher start(boolean client) {
        if (current == null) {
            current = new StandInLauncher(client);
        } else if (client && !current.client) {
            current.startClient();
        }
        return current;
    }

    public static StandInLauncher current() {
        return current;
    }

    private StandInLauncher(boolean withClient) {
        this.runDir = Path.of(System.getProperty("standin.runDir", "run"));
        Bootstrap.bootStrap();

        URL modsToml = findModsToml();
        // Only the first [[mods]] entry counts, so one mod is loaded even when the file names
        // several, whereas FML loads each entry.
        this.modId = readModId(modsToml);
        Path root = classRoot(modsToml);
        List<String> modCandidates = new ArrayList<>();
        List<String> subscriberCandidates = new ArrayList<>();
        scanClasses(root, modCandidates, subscriberCandidates);

        ModList.get().addLoaded(modId);
        this.modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        this.container = new ModContainer(modId, modBus);
        Class<?> modClass = findModClass(modCandidates);
        this.mod = construct(modClass, withClient ? Dist.CLIENT : Dist.DEDICATED_SERVER);

        for (String name : subscriberCandidates) {
            Class<?> type = load(name);
            EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
            if (annotation != null && (annotation.modid().isEmpty() || annotation.modid().equals(modId))) {
                subscriberClasses.add(type);
            }
        }
        registerSubscribers(withClient ? Dist.CLIENT : Dist.DEDICATED_SERVER);

        fireRegistryEvents();
        loadConfigs(false);
        postWithWork(new FMLCommonSetupEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        if (withClient) {
            startClient();
        }
        openLevel();
    }

    private void startClient() {
        client = true;
        // Called after a server-only start, this adds CLIENT subscribers and client setup to a
        // running process, which FML never does, since its physical side is fixed at launch.
        registerSubscribers(Dist.CLIENT);
        postWithWork(new FMLClientSetupEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterParticleProvidersEvent());
        if (level != null) {
            Minecraft.start();
        }
    }

    // A new server with an overworld whose floor is stone at FLOOR_Y over a (2*FLOOR_RADIUS)^2 square;
    // with a client, a new client whose level mirrors this one from now on.
    public ServerLevel openLevel() {
        if (client) {
            Minecraft.start();
        }
        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        level = server.overworld();
        for (int x = -FLOOR_RADIUS; x < FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z < FLOOR_RADIUS; z++) {
                level.setBlock(new BlockPos(x, FLOOR_Y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        return level;
    }

    public ServerLevel level() {
        return level;
    }

    public Minecraft minecraft() {
        return client ? Minecraft.getInstance() : null;
    }

    // Adds a survival player standing on the floor; with a client, the first player becomes the client's player.
    public ServerPlayer addPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        player.setPos(0.5, FLOOR_Y + 1, 0.5);
        level.addNewPlayer(player);
        if (client && Minecraft.getInstance().player == null) {
            Minecraft.getInstance().join(player);
        }
        return player;
    }

    // One server tick, then the Sable host hook and the client copy of the sub-levels.
    public void tick() {
        server.tickServer();
        for (ServerLevel serverLevel : server.getAllLevels()) {
            ServerSubLevelContainer.tickActors(serverLevel);
        }
        Minecraft minecraft = client ? Minecraft.getInstance() : null;
        if (minecraft != null) {
            minecraft.tick();
        }
        if (minecraft != null && minecraft.level != null) {
            ClientSubLevelContainer.getContainer(minecraft.level).mirror(ServerSubLevelContainer.getContainer(level));
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    // One client frame (no-op without a client).
    public void frame() {
        if (client) {
            if (Minecraft.getInstance() != null) {
            Minecraft.getInstance().frame();
        }
        }
    }

    // Reads the config files again and fires ModConfigEvent.Reloading.
    public void reloadConfigs() {
        loadConfigs(true);
    }

    private void loadConfigs(boolean reload) {
        for (ModConfig config : container.getConfigs()) {
            if (config.getSpec() instanceof ModConfigSpec spec) {
                // Every config is read from runDir at start-up, server type included; NeoForge
                // instead loads SERVER configs from the world's serverconfig folder only when a
                // server starts.
                spec.loadOrCreate(runDir.resolve(config.getFileName()));
            }
            modBus.post(reload ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
        }
    }

    private void postWithWork(ParallelDispatchEvent event) {
        modBus.post(event);
        event.runEnqueuedWork();
    }

    // One RegisterEvent per registry: blocks, items, then the rest in registry order.
    private void fireRegistryEvents() {
        List<Registry<?>> order = new ArrayList<>();
        order.add(BuiltInRegistries.BLOCK);
        order.add(BuiltInRegistries.ITEM);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (!order.contains(registry) && registry != BuiltInRegistries.REGISTRY) {
                order.add(registry);
            }
        }
        for (Registry<?> registry : order) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
    }

    private void registerSubscribers(Dist dist) {
        for (Class<?> type : subscriberClasses) {
            EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
            if (registeredSubscribers.contains(type) || !Arrays.asList(annotation.value()).contains(dist)) {
                continue;
            }
            registeredSubscribers.add(type);
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe != null) {
                    addListener(method, subscribe);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Event> void addListener(Method method, SubscribeEvent subscribe) {
        if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
            throw new IllegalArgumentException("@SubscribeEvent method must be static with one event parameter: " + method);
        }
        Class<T> eventType = (Class<T>) method.getParameterTypes()[0];
        method.setAccessible(true);
        Consumer<T> listener = event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, listener);
    }

    private Object construct(Class<?> modClass, Dist dist) {
        // Takes the first of all declared constructors, private ones included, in an order Java
        // leaves unspecified, while NeoForge requires exactly one public constructor.
        Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = modBus;
            } else if (types[i] == ModContainer.class) {
                args[i] = container;
            } else if (types[i] == Dist.class) {
                args[i] = dist;
            } else {
                throw new IllegalStateException("Unsupported @Mod constructor parameter " + types[i]);
            }
        }
        try {
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Class<?> findModClass(List<String> candidates) {
        for (String name : candidates) {
            Class<?> type = load(name);
            Mod annotation = type.getAnnotation(Mod.class);
            if (annotation != null && annotation.value().equals(modId)) {
                return type;
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, StandInLauncher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static URL findModsToml() {
        URL url = StandInLauncher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (url == null) {
            throw new IllegalStateException("META-INF/neoforge.mods.toml not found on the classpath");
        }
        return url;
    }

    private static String readModId(URL modsToml) {
        try (InputStream in = modsToml.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            CommentedConfig toml = TomlFormat.instance().createParser().parse(reader);
            List<Config> mods = toml.get("mods");
            if (mods == null || mods.isEmpty() || mods.get(0).get("modId") == null) {
                throw new IllegalStateException("neoforge.mods.toml names no [[mods]] modId");
            }
            return mods.get(0).get("modId");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The directory or jar the mods.toml came from.
    private static Path classRoot(URL modsToml) {
        try {
            if ("jar".equals(modsToml.getProtocol())) {
                return Path.of(((JarURLConnection) modsToml.openConnection()).getJarFileURL().toURI());
            }
            return Path.of(modsToml.toURI()).getParent().getParent();
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    // Class names whose class file mentions @Mod or @EventBusSubscriber (checked properly once loaded).
    private static void scanClasses(Path root, List<String> mods, List<String> subscribers) {
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                        String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                        classify(name, Files.readAllBytes(file), mods, subscribers);
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            classify(entry.getName(), in.readAllBytes(), mods, subscribers);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void classify(String path, byte[] bytes, List<String> mods, List<String> subscribers) {
        if (path.endsWith("module-info.class")) {
            return;
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        if (text.contains(MOD_DESCRIPTOR)) {
            mods.add(name);
        }
        if (text.contains(SUBSCRIBER_DESCRIPTOR)) {
            subscribers.add(name);
        }
    }

    public static void main(String[] args) {
        int ticks = 20;
        boolean withClient = Boolean.getBoolean("standin.client");
        for (String arg : args) {
            if (arg.equals("--client")) {
                withClient = true;
            } else {
                ticks = Integer.parseInt(arg);
            }
        }
        StandInLauncher launcher = start(withClient);
        System.out.println("Loaded mod " + launcher.modId + " (" + launcher.mod.getClass().getName() + ")");
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            Set<String> ids = new TreeSet<>();
            for (ResourceLocation id : registry.keySet()) {
                if (id.getNamespace().equals(launcher.modId)) {
                    ids.add(id.toString());
                }
            }
            if (!ids.isEmpty()) {
                System.out.println(registry.key().location() + " (" + ids.size() + "): " + String.join(", ", ids));
            }
        }
        for (ModConfig config : launcher.container.getConfigs()) {
            System.out.println("Config " + launcher.runDir.resolve(config.getFileName()) + ":");
            if (config.getSpec() instanceof ModConfigSpec spec) {
                for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                    System.out.println("  " + String.join(".", value.getPath()) + " = " + value.get());
                }
            }
        }
        launcher.tick(ticks);
        System.out.println("Ticked " + ticks + " ticks; game time " + launcher.level.getGameTime());
    }
}
