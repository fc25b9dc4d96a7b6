/*
 * Client-side hooks that run the mod's world and HUD drawing each frame. In the level pass, once
 * particles are drawn, the shield sync step runs with the frame's partial tick before the three
 * world renderers, so they draw from freshly synced data; after the GUI is drawn, the two overlays
 * are painted on top.
 */
package com.altefen.modum.client;

import com.altefen.modum.client.shield.KalkanInspectOverlay;
import com.altefen.modum.client.shield.SableClientShieldSync;
import com.altefen.modum.client.shield.ShieldDamageIndicatorRenderer;
import com.altefen.modum.client.shield.ShieldProximityOverlay;
import com.altefen.modum.client.shield.ShieldWaveRenderer;
import com.altefen.modum.client.shield.ShieldZonePreviewRenderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "shieldgrid", value = Dist.CLIENT)
public class ClientGameEvents {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The level event fires for several stages; filtering on AFTER_PARTICLES keeps the sync
        // and renderers to one pass per frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            SableClientShieldSync.sync(partialTick);
            ShieldWaveRenderer.render(event);
            ShieldDamageIndicatorRenderer.render(event);
            ShieldZonePreviewRenderer.render(event);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        ShieldProximityOverlay.render(event.getGuiGraphics(), partialTick);
        KalkanInspectOverlay.render(event.getGuiGraphics(), partialTick);
    }
}
