/*
 * Owns the client's static list of active impact effects. spawn stamps each effect with the
 * level's game time and a randomly picked wave texture slot, and cleanup prunes the expired ones.
 * The wave renderer reads the list through getActive and calls cleanup each frame with the same
 * game time.
 */
package com.altefen.modum.client.shield;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class ShieldImpactManager {
    private static final List<ShieldImpactEffect> ACTIVE = new ArrayList<>();

    private ShieldImpactManager() {
    }

    public static void spawn(Vec3 position, Direction face, Vec3 normal, int damage, float energyRatio, int effectColor) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a loaded level there is no game time to stamp and no random source, so the hit
        // is dropped.
        if (minecraft.level == null) {
            return;
        }

        // The index comes from the level's random source in [0, WAVE_TEXTURES.length), so it
        // always names a valid slot for the renderer's per-texture batches.
        int textureIndex = minecraft.level.random.nextInt(ShieldWaveRenderer.WAVE_TEXTURES.length);
        ACTIVE.add(new ShieldImpactEffect(position, face, normal, minecraft.level.getGameTime(), damage, energyRatio, textureIndex, effectColor));
    }

    public static List<ShieldImpactEffect> getActive() {
        return ACTIVE;
    }

    public static void cleanup(long gameTime) {
        Iterator<ShieldImpactEffect> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isAlive(gameTime)) {
                iterator.remove();
            }
        }
    }
}
