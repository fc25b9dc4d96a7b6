/*
 * Draws a translucent blue full-screen tint on the HUD when the player is near a shield boundary,
 * or is scoping and looking at an active shield from outside. render first syncs shield state,
 * takes the stronger of the proximity intensity and a fixed spyglass floor, and turns that into
 * the overlay's alpha. The nearby-shield list is cached in static fields keyed on the player's
 * tick count, so the locator query runs at most once per tick however many frames are drawn.
 */
package com.altefen.modum.client.shield;

import com.altefen.modum.shield.ActiveShield;
import com.altefen.modum.shield.ShieldLocator;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

/**
 * Renders client-side overlay effects when the player is near or looking at shields.
 */
public final class ShieldProximityOverlay {
    /**
     * Distance in blocks from a shield boundary at which the tint begins; intensity rises linearly
     * to full at the boundary itself.
     */
    private static final double PROXIMITY_RANGE = 2.5D;
    private static final double SPYGLASS_LOOK_RANGE = 64.0D;
    private static List<ActiveShield> cachedShields = List.of();
    /**
     * Starts at -1 so the first call queries the locator instead of returning the empty initial
     * list.
     */
    private static int cacheTick = -1;

    private ShieldProximityOverlay() {
    }

    public static void render(GuiGraphics graphics, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }

        SableClientShieldSync.sync(partialTick);

        Vec3 playerPos = minecraft.player.position();

        // Proximity to shield face — subtle glow-through-wall effect
        float intensity = getBoundaryProximityIntensity(minecraft, playerPos);

        // Spyglass effect: stronger than just proximity
        if (minecraft.player.isScoping()) {
            Vec3 eye = minecraft.player.getEyePosition(partialTick);
            Vec3 lookEnd = eye.add(minecraft.player.getViewVector(partialTick).scale(SPYGLASS_LOOK_RANGE));
            if (ShieldLocator.isLookingAtActiveShieldFromOutside(minecraft.level, eye, lookEnd)) {
                // Looking at a shield through the spyglass ensures at least 0.45 intensity, an
                // alpha of 27, without lowering a stronger proximity value.
                intensity = Math.max(intensity, 0.45F);
            }
        }

        if (intensity <= 0F) {
            return;
        }

        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();

        // Opacity tops out at 60 of 255; e.g. 1.25 blocks from a boundary gives intensity 0.5,
        // alpha 30 and colour 0x1E2060C0.
        int alpha = (int) (intensity * 60F);
        int color = (alpha << 24) | 0x2060C0;
        graphics.fill(0, 0, width, height, color);
    }

    private static float getBoundaryProximityIntensity(Minecraft minecraft, Vec3 playerPos) {
        List<ActiveShield> shields = getCachedNearbyShields(minecraft);
        float intensity = 0F;

        for (ActiveShield shield : shields) {
            double distance = shield.distanceToBoundary(playerPos);
            if (distance < PROXIMITY_RANGE) {
                // The strongest single shield wins; overlapping shields are not summed.
                float localIntensity = (float) (1.0D - distance / PROXIMITY_RANGE);
                intensity = Math.max(intensity, localIntensity);
            }
        }

        return intensity;
    }

    private static List<ActiveShield> getCachedNearbyShields(Minecraft minecraft) {
        int tick = minecraft.player.tickCount;
        // Every frame within one player tick reuses the same list, even if the player has moved
        // since it was fetched.
        if (tick == cacheTick) {
            return cachedShields;
        }
        cacheTick = tick;
        cachedShields = ShieldLocator.findActiveNearby(minecraft.level, minecraft.player.position());
        return cachedShields;
    }
}
