/*
 * Keeps the client's static list of live damage numbers. spawn stamps each new indicator with the
 * level's game time, and cleanup drops the expired ones, so cleanup must be given that same clock.
 * getActive returns the shared list itself, not a copy.
 */
package com.altefen.modum.client.shield;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public final class ShieldDamageIndicatorManager {
    private static final List<ShieldDamageIndicator> ACTIVE = new ArrayList<>();

    private ShieldDamageIndicatorManager() {
    }

    public static void spawn(BlockPos pos, int damage) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is spawned without a loaded level, since the start time comes from it, or for
        // damage of zero or less.
        if (minecraft.level == null || damage <= 0) {
            return;
        }

        ACTIVE.add(new ShieldDamageIndicator(pos, damage, minecraft.level.getGameTime()));
    }

    public static List<ShieldDamageIndicator> getActive() {
        return ACTIVE;
    }

    public static void cleanup(long gameTime) {
        // Removal goes through the iterator so the list can be pruned while it is walked.
        Iterator<ShieldDamageIndicator> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isAlive(gameTime)) {
                iterator.remove();
            }
        }
    }
}
