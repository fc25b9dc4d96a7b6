// Stand-in for Minecraft's SoundEvent: a sound id.
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    /**
     * The fixed range is dropped in this stub; the game's SoundEvent keeps it.
     */
    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, Optional.empty());
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
