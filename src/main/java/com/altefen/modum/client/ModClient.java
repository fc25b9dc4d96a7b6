/*
 * Client setup: binds five menu types to their screens, registers the sprite-based provider for
 * the radar jam particle, and gives four shield block items an "active" model property. The
 * property reads the ACTIVE value from the block state stored on the item stack, so an item model
 * can switch on that value. Property registration goes through enqueueWork so it runs on the main
 * thread after the parallel setup stage, because ItemProperties is not meant to be changed from
 * setup worker threads.
 */
package com.altefen.modum.client;

import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.client.screen.DirectionalShieldScreen;
import com.altefen.modum.client.screen.ShieldControlScreen;
import com.altefen.modum.client.screen.ShieldGeneratorScreen;
import com.altefen.modum.client.screen.ShieldRadarScreen;
import com.altefen.modum.client.screen.ShieldRelayScreen;
import com.altefen.modum.client.shield.ShieldRadarJamParticle;
import com.altefen.modum.menu.ModMenus;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

@EventBusSubscriber(modid = "shieldgrid", value = Dist.CLIENT)
public class ModClient {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            registerActiveProperty(ShieldGridMod.SHIELD_CONTROLLER_ITEM.get());
            registerActiveProperty(ShieldGridMod.IRON_SHIELD_GRID_ITEM.get());
            registerActiveProperty(ShieldGridMod.DIAMOND_SHIELD_GRID_ITEM.get());
            registerActiveProperty(ShieldGridMod.NETHERITE_SHIELD_GRID_ITEM.get());
        });
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each factory turns the menu the server opens into its screen; a menu type with no entry
        // here would open without a screen.
        event.register(ModMenus.SHIELD_CONTROL.get(), (menu, inventory, title) -> new ShieldControlScreen(menu, inventory, title));
        event.register(ModMenus.SHIELD_RADAR.get(), (menu, inventory, title) -> new ShieldRadarScreen(menu, inventory, title));
        event.register(ModMenus.SHIELD_GENERATOR.get(), (menu, inventory, title) -> new ShieldGeneratorScreen(menu, inventory, title));
        event.register(ModMenus.SHIELD_RELAY.get(), (menu, inventory, title) -> new ShieldRelayScreen(menu, inventory, title));
        event.register(ModMenus.DIRECTIONAL_SHIELD.get(), (menu, inventory, title) -> new DirectionalShieldScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // The sprite set loaded for this particle type is handed to the Provider constructor.
        event.registerSpriteSet(
                ShieldGridMod.SHIELD_RADAR_JAM_PARTICLE.get(),
                ShieldRadarJamParticle.Provider::new
        );
    }

    private static void registerActiveProperty(Item item) {
        // Registered under the id shieldgrid:active; the function runs for the stack being drawn
        // to pick the model override.
        ItemProperties.register(item, ResourceLocation.fromNamespaceAndPath("shieldgrid", "active"), (stack, level, entity, seed) -> {
            BlockItemStateProperties state = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
            Boolean active = state.get(KalkanBlock.ACTIVE);
            // A stack with no stored ACTIVE value counts as active (1.0); only an explicit false
            // gives 0.0.
            return active == null || active ? 1.0F : 0.0F;
        });
    }
}
