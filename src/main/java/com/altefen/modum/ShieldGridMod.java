/*
 * Entry point of the mod. Static fields declare blocks, their block items, two plain items, a
 * particle type and a creative tab through deferred registers. The loader calls the constructor
 * once with the mod event bus, and the constructor attaches these registers plus the block entity,
 * menu and sound registers so every holder gets bound during registration. It also registers a
 * server config and subscribes the shield gameplay handlers to the game event bus. Create display
 * support is hooked up only when that mod is present. Class initialization fills the registers
 * before the constructor body runs, so all entries exist by the time they are attached.
 */
package com.altefen.modum;

import com.mojang.logging.LogUtils;
import com.altefen.modum.block.DirectionalShieldControllerBlock;
import com.altefen.modum.block.DirectionalShieldProjectorBlock;
import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.block.ShieldBatteryBlock;
import com.altefen.modum.block.ShieldGeneratorBlock;
import com.altefen.modum.block.ShieldModuleBlock;
import com.altefen.modum.block.ShieldRadarBlock;
import com.altefen.modum.block.ShieldRangeExtenderBlock;
import com.altefen.modum.block.ShieldRelayBlock;
import com.altefen.modum.block.entity.ModBlockEntities;
import com.altefen.modum.compat.create.CreateDisplayCompat;
import com.altefen.modum.config.ModumConfig;
import com.altefen.modum.event.ShieldPermissionEvents;
import com.altefen.modum.menu.ModMenus;
import com.altefen.modum.shield.ShieldExplosionHandler;
import com.altefen.modum.shield.ShieldHandler;
import com.altefen.modum.shield.ShieldTier;
import com.altefen.modum.shield.ShieldWeatherHandler;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(ShieldGridMod.MODID)
public class ShieldGridMod {
    public static final String MODID = "shieldgrid";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These registers only collect suppliers. Nothing reaches the game registries until the
     * constructor hands each register to the mod event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * Shared properties for the controller and tiered grid blocks. The light function reads
     * KalkanBlock.ACTIVE, so any block given these properties must declare that property in its
     * state, or getValue throws. An active state gives light 10 and an inactive one gives 0.
     * Hardness 5 with blast resistance 1200 makes these blocks far tougher against explosions than
     * the modules, which have 6. Each call builds a new Properties object, so a caller can chain
     * more settings without affecting other blocks.
     */
    private static BlockBehaviour.Properties shieldGridProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.DIAMOND)
                .instrument(NoteBlockInstrument.IRON_XYLOPHONE)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .lightLevel(state -> state.getValue(KalkanBlock.ACTIVE) ? 10 : 0)
                .strength(5.0F, 1200.0F);
    }

    /**
     * Base properties for support modules, with the map colour chosen per block. No light level is
     * set here, so blocks that glow chain lightLevel onto the returned object with their own state
     * property, as the generator, range extender, relay and directional controller do.
     */
    private static BlockBehaviour.Properties moduleProperties(MapColor mapColor) {
        return BlockBehaviour.Properties.of()
                .mapColor(mapColor)
                .instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .strength(3.5F, 6.0F);
    }

    /**
     * The controller and the iron grid are built identically, with the same KalkanBlock class,
     * tier 1 and properties, and differ only in registry id. The diamond and netherite grids
     * change only the tier.
     */
    public static final DeferredBlock<Block> SHIELD_CONTROLLER = BLOCKS.register("shield_controller",
            () -> new KalkanBlock(ShieldTier.TIER_1, shieldGridProperties()));

    public static final DeferredBlock<Block> IRON_SHIELD_GRID = BLOCKS.register("iron_shield_grid",
            () -> new KalkanBlock(ShieldTier.TIER_1, shieldGridProperties()));

    public static final DeferredBlock<Block> DIAMOND_SHIELD_GRID = BLOCKS.register("diamond_shield_grid",
            () -> new KalkanBlock(ShieldTier.TIER_2, shieldGridProperties()));

    public static final DeferredBlock<Block> NETHERITE_SHIELD_GRID = BLOCKS.register("netherite_shield_grid",
            () -> new KalkanBlock(ShieldTier.TIER_3, shieldGridProperties()));

    public static final DeferredBlock<Block> SHIELD_BATTERY = BLOCKS.register("shield_battery",
            () -> new ShieldBatteryBlock(moduleProperties(MapColor.COLOR_BLUE)));

    /**
     * The projector, capacitor and stabilizer share the generic module class and differ only by
     * tooltip translation key and map colour.
     */
    public static final DeferredBlock<Block> SHIELD_PROJECTOR = BLOCKS.register("shield_projector",
            () -> new ShieldModuleBlock("tooltip.shieldgrid.shield_projector", moduleProperties(MapColor.COLOR_CYAN)));

    /**
     * Chaining lightLevel here overrides the unset default from moduleProperties, so the generator
     * glows at 13 while its LIT state is true and at 0 otherwise.
     */
    public static final DeferredBlock<Block> SHIELD_GENERATOR = BLOCKS.register("shield_generator",
            () -> new ShieldGeneratorBlock(moduleProperties(MapColor.COLOR_ORANGE)
                    .lightLevel(state -> state.getValue(ShieldGeneratorBlock.LIT) ? 13 : 0)));

    public static final DeferredBlock<Block> SHIELD_CAPACITOR = BLOCKS.register("shield_capacitor",
            () -> new ShieldModuleBlock("tooltip.shieldgrid.shield_capacitor",
                    moduleProperties(MapColor.COLOR_PURPLE)));

    /**
     * Glows at 4 only while ACTIVE, dimmer than the other lit modules.
     */
    public static final DeferredBlock<Block> SHIELD_RANGE_EXTENDER = BLOCKS.register("shield_range_extender",
            () -> new ShieldRangeExtenderBlock("tooltip.shieldgrid.shield_range_extender",
                    moduleProperties(MapColor.COLOR_LIGHT_BLUE)
                            .lightLevel(state -> state.getValue(ShieldRangeExtenderBlock.ACTIVE) ? 4 : 0)));

    public static final DeferredBlock<Block> SHIELD_STABILIZER = BLOCKS.register("shield_stabilizer",
            () -> new ShieldModuleBlock("tooltip.shieldgrid.shield_stabilizer",
                    moduleProperties(MapColor.COLOR_GREEN)));

    /**
     * The radar builds its own properties instead of using moduleProperties: metal colour,
     * strength 4 with blast resistance 12, and no light.
     */
    public static final DeferredBlock<Block> SHIELD_RADAR = BLOCKS.register("shield_radar",
            () -> new ShieldRadarBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .instrument(NoteBlockInstrument.IRON_XYLOPHONE)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .strength(4.0F, 12.0F)));

    /**
     * Light 6 while LINKED, so a linked relay can be told apart from an unlinked one by sight.
     */
    public static final DeferredBlock<Block> SHIELD_RELAY = BLOCKS.register("shield_relay",
            () -> new ShieldRelayBlock(moduleProperties(MapColor.COLOR_LIGHT_GREEN)
                    .lightLevel(state -> state.getValue(ShieldRelayBlock.LINKED) ? 6 : 0)));

    /**
     * Light 8 while ACTIVE. The directional projector below has no light function.
     */
    public static final DeferredBlock<Block> DIRECTIONAL_SHIELD_CONTROLLER = BLOCKS.register(
            "directional_shield_controller",
            () -> new DirectionalShieldControllerBlock(moduleProperties(MapColor.COLOR_RED)
                    .lightLevel(state -> state.getValue(DirectionalShieldControllerBlock.ACTIVE) ? 8 : 0)));

    public static final DeferredBlock<Block> DIRECTIONAL_SHIELD_PROJECTOR = BLOCKS.register(
            "directional_shield_projector",
            () -> new DirectionalShieldProjectorBlock(moduleProperties(MapColor.COLOR_YELLOW)));

    /**
     * Each block item reuses its block's registry path and takes the DeferredBlock holder, so the
     * item is built only after the block exists.
     */
    public static final DeferredItem<?> SHIELD_CONTROLLER_ITEM = ITEMS.registerSimpleBlockItem("shield_controller", SHIELD_CONTROLLER);
    public static final DeferredItem<?> IRON_SHIELD_GRID_ITEM = ITEMS.registerSimpleBlockItem("iron_shield_grid", IRON_SHIELD_GRID);
    public static final DeferredItem<?> DIAMOND_SHIELD_GRID_ITEM = ITEMS.registerSimpleBlockItem("diamond_shield_grid", DIAMOND_SHIELD_GRID);
    public static final DeferredItem<?> NETHERITE_SHIELD_GRID_ITEM = ITEMS.registerSimpleBlockItem("netherite_shield_grid", NETHERITE_SHIELD_GRID);
    public static final DeferredItem<?> SHIELD_BATTERY_ITEM = ITEMS.registerSimpleBlockItem("shield_battery", SHIELD_BATTERY);
    public static final DeferredItem<?> SHIELD_PROJECTOR_ITEM = ITEMS.registerSimpleBlockItem("shield_projector", SHIELD_PROJECTOR);
    public static final DeferredItem<?> SHIELD_GENERATOR_ITEM = ITEMS.registerSimpleBlockItem("shield_generator", SHIELD_GENERATOR);
    public static final DeferredItem<?> SHIELD_CAPACITOR_ITEM = ITEMS.registerSimpleBlockItem("shield_capacitor", SHIELD_CAPACITOR);
    public static final DeferredItem<?> SHIELD_RANGE_EXTENDER_ITEM = ITEMS.registerSimpleBlockItem("shield_range_extender", SHIELD_RANGE_EXTENDER);
    public static final DeferredItem<?> SHIELD_STABILIZER_ITEM = ITEMS.registerSimpleBlockItem("shield_stabilizer", SHIELD_STABILIZER);
    public static final DeferredItem<?> SHIELD_RADAR_ITEM = ITEMS.registerSimpleBlockItem("shield_radar", SHIELD_RADAR);
    public static final DeferredItem<?> SHIELD_RELAY_ITEM = ITEMS.registerSimpleBlockItem("shield_relay", SHIELD_RELAY);
    public static final DeferredItem<?> DIRECTIONAL_SHIELD_CONTROLLER_ITEM = ITEMS.registerSimpleBlockItem(
            "directional_shield_controller", DIRECTIONAL_SHIELD_CONTROLLER);
    public static final DeferredItem<?> DIRECTIONAL_SHIELD_PROJECTOR_ITEM = ITEMS.registerSimpleBlockItem(
            "directional_shield_projector", DIRECTIONAL_SHIELD_PROJECTOR);

    /**
     * Plain crafting items with default properties and no block behind them.
     */
    public static final DeferredItem<Item> SHIELD_MOTHERBOARD = ITEMS.registerSimpleItem("shield_motherboard",
            new Item.Properties());

    public static final DeferredItem<Item> SHIELD_SPHERE = ITEMS.registerSimpleItem("shield_sphere",
            new Item.Properties());

    /**
     * Passing false leaves the client's particle limiter in effect, so the particle setting can
     * reduce how many of these spawn.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHIELD_RADAR_JAM_PARTICLE =
            PARTICLE_TYPES.register("shield_radar_jam", () -> new SimpleParticleType(false));

    /**
     * The icon and displayItems lambdas run only when the tab is shown, after registration, so
     * calling get() on item holders inside them does not fail.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SHIELDGRID_TAB = CREATIVE_MODE_TABS.register(
            "shieldgrid_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.shieldgrid"))
                    .icon(() -> SHIELD_CONTROLLER_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in this order. Only the twelve items accepted
                        // here are listed in this tab.
                        output.accept(SHIELD_CONTROLLER_ITEM.get());
                        output.accept(SHIELD_PROJECTOR_ITEM.get());
                        output.accept(SHIELD_BATTERY_ITEM.get());
                        output.accept(SHIELD_GENERATOR_ITEM.get());
                        output.accept(SHIELD_RANGE_EXTENDER_ITEM.get());
                        output.accept(SHIELD_STABILIZER_ITEM.get());
                        output.accept(SHIELD_RADAR_ITEM.get());
                        output.accept(SHIELD_RELAY_ITEM.get());
                        output.accept(DIRECTIONAL_SHIELD_CONTROLLER_ITEM.get());
                        output.accept(DIRECTIONAL_SHIELD_PROJECTOR_ITEM.get());
                        output.accept(SHIELD_MOTHERBOARD.get());
                        output.accept(SHIELD_SPHERE.get());
                    })
                    .build());

    /**
     * The loader passes in the mod event bus and container. Every register has to be attached
     * during construction, before the registry events fire, or its holders stay unbound and get()
     * fails later.
     */
    public ShieldGridMod(IEventBus modEventBus, ModContainer modContainer) {
        // The SERVER config type means the values belong to each world and are sent from the
        // server to clients.
        modContainer.registerConfig(ModConfig.Type.SERVER, ModumConfig.SPEC);
        // Subscribes ModumConfig's static event methods to mod bus events.
        modEventBus.register(ModumConfig.class);
        BLOCKS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ITEMS.register(modEventBus);
        PARTICLE_TYPES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        ModSounds.SOUND_EVENTS.register(modEventBus);
        // Create display integration is only wired up when Create is installed
        if (ModList.get().isLoaded("create")) {
            // Both the compat registration and its setup listener sit inside this check, so
            // neither runs without Create.
            CreateDisplayCompat.register(modEventBus);
            modEventBus.addListener(ShieldGridMod::registerCreateDisplayCompat);
        }
        // These handlers go on the game bus, not the mod bus, because they react to in-game events
        // during play. Registering a class subscribes only its static event methods.
        NeoForge.EVENT_BUS.register(ShieldHandler.class);
        NeoForge.EVENT_BUS.register(ShieldExplosionHandler.class);
        NeoForge.EVENT_BUS.register(ShieldWeatherHandler.class);
        NeoForge.EVENT_BUS.register(ShieldPermissionEvents.class);
        LOGGER.info("ShieldGrid yuklendi - examplemaker");
    }

    /**
     * Common setup listeners from different mods run in parallel. enqueueWork defers associate
     * until after that phase and runs it on the main thread, once all registries are already
     * filled.
     */
    private static void registerCreateDisplayCompat(FMLCommonSetupEvent event) {
        event.enqueueWork(CreateDisplayCompat::associate);
    }
}
