/*
 * Declares the mod's sound events in a deferred register tied to the mod id. Each holder resolves
 * only after SOUND_EVENTS is attached to the mod event bus, which the ShieldGridMod constructor
 * does. Both events use variable range, so how far they can be heard grows with the volume they
 * are played at.
 */
package com.altefen.modum;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, ShieldGridMod.MODID);

    /**
     * The field name differs from its registry path, so the sound is looked up by the id
     * shield_hit.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KALKAN_HIT = SOUND_EVENTS.register("shield_hit",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(ShieldGridMod.MODID,
                    "shield_hit")));

    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_RADAR_JAM = SOUND_EVENTS.register(
            "shield_radar_jam",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(ShieldGridMod.MODID,
                    "shield_radar_jam")));

    private ModSounds() {
    }
}
