/*
 * Stops lightning from striking inside shields. A bolt joining a server level is compared with
 * each active shield ShieldLocator finds near it, and the first shield containing the strike point
 * cancels the join.
 */
package com.altefen.modum.shield;

import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ShieldWeatherHandler {

    /**
     * A lightning bolt that would strike inside an active shield never joins the level.
     */
    @SubscribeEvent
    public static void onLightningJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof LightningBolt bolt)) {
            return;
        }
        Level level = event.getLevel();
        // Client-side joins return early, so only the server cancels bolts.
        if (level.isClientSide()) {
            return;
        }

        Vec3 strikePos = bolt.position();
        for (ActiveShield shield : ShieldLocator.findNearby(level, strikePos)) {
            if (shield.contains(strikePos)) {
                event.setCanceled(true);
                return;
            }
        }
    }
}
