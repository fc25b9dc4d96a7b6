/*
 * Registers a Create display source named "shield_energy" under the "shieldgrid" namespace and
 * binds it to the Kalkan block entity type, so a display link reading that block entity uses it.
 * register must run on the mod event bus before associate, because associate calls get() on the
 * deferred entry.
 */
package com.altefen.modum.compat.create;

import com.altefen.modum.block.entity.ModBlockEntities;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CreateDisplayCompat {
    private static final DeferredRegister<DisplaySource> DISPLAY_SOURCES = DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "shieldgrid");
    private static final DeferredHolder<DisplaySource, ShieldEnergyDisplaySource> SHIELD_ENERGY = DISPLAY_SOURCES.register("shield_energy", ShieldEnergyDisplaySource::new);

    private CreateDisplayCompat() {
    }

    public static void register(IEventBus modEventBus) {
        DISPLAY_SOURCES.register(modEventBus);
    }

    public static void associate() {
        // Maps the block entity type to the source instance, so the holder must already be filled
        // by registry events when this runs.
        DisplaySource.BY_BLOCK_ENTITY.add(ModBlockEntities.KALKAN.get(), SHIELD_ENERGY.get());
    }
}
