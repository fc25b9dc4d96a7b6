/*
 * Starts the game and checks what the mod registered. It checks the number of its blocks, items,
 * block entity types and menus, and its exact particle and sound ids. It also checks that the
 * config spec loaded, that a block item is bound to its block and shares its id, and what the
 * creative tab lists. Last, it checks that each network payload is registered in the direction it
 * travels.
 */
package com.altefen.modum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.config.ModumConfig;
import com.altefen.modum.network.ShieldControlPayload;
import com.altefen.modum.network.ShieldDamagePayload;
import com.altefen.modum.network.ShieldImpactPayload;
import com.altefen.modum.network.ShieldRadarPayload;
import com.altefen.modum.network.ShieldRelayPayload;
import com.altefen.modum.network.DirectionalShieldPayload;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class LoadTest {
    /**
     * Keeps only ids in the mod's namespace and strips that namespace. Vanilla entries are not
     * counted, and the sets hold bare paths such as shield_radar_jam.
     */
    private static Set<String> ids(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(ShieldGridMod.MODID))
                .map(ResourceLocation::getPath).collect(Collectors.toSet());
    }

    @Test
    void startRegistersEveryEntryOfTheMod() {
        // Called so that the game, and with it registration, has started before any registry is
        // read.
        GameTestSupport.game();

        assertEquals(14, ids(BuiltInRegistries.BLOCK).size());
        assertEquals(16, ids(BuiltInRegistries.ITEM).size());
        assertEquals(6, ids(BuiltInRegistries.BLOCK_ENTITY_TYPE).size());
        assertEquals(5, ids(BuiltInRegistries.MENU).size());
        assertEquals(Set.of("shield_radar_jam"), ids(BuiltInRegistries.PARTICLE_TYPE));
        assertEquals(Set.of("shield_hit", "shield_radar_jam"), ids(BuiltInRegistries.SOUND_EVENT));
        assertTrue(ModumConfig.SPEC.isLoaded());

        // holders bound: the block item of a block shares its id and places that block
        assertSame(ShieldGridMod.SHIELD_CONTROLLER.get(),
                ((BlockItem) ShieldGridMod.SHIELD_CONTROLLER_ITEM.get()).getBlock());
        assertTrue(ShieldGridMod.SHIELD_CONTROLLER.get() instanceof KalkanBlock);
        assertEquals(ResourceLocation.fromNamespaceAndPath("shieldgrid", "shield_controller"),
                BuiltInRegistries.ITEM.getKey(ShieldGridMod.SHIELD_CONTROLLER_ITEM.get()));

        CreativeModeTab tab = ShieldGridMod.SHIELDGRID_TAB.get();
        List<String> tabItems = tab.getDisplayItems().stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).toList();
        // The tab shows 12 entries while 16 item ids are registered, and shield_capacitor must not
        // be among those shown.
        assertEquals(12, tabItems.size());
        assertTrue(tabItems.containsAll(List.of("shield_controller", "shield_motherboard", "shield_sphere")));
        assertTrue(!tabItems.contains("shield_capacitor"));

        for (CustomPacketPayload.Type<?> type : List.of(ShieldControlPayload.TYPE, ShieldRadarPayload.TYPE,
                ShieldRelayPayload.TYPE, DirectionalShieldPayload.TYPE)) {
            // Each payload sent from client to server must be found as serverbound. Its id is the
            // failure message, so a miss names the payload.
            assertNotNull(PayloadRegistrar.serverbound(type.id()), type.id().toString());
        }
        // Impact and damage payloads go from server to client, so they are looked up as
        // clientbound.
        for (CustomPacketPayload.Type<?> type : List.of(ShieldImpactPayload.TYPE, ShieldDamagePayload.TYPE)) {
            assertNotNull(PayloadRegistrar.clientbound(type.id()), type.id().toString());
        }
    }
}
