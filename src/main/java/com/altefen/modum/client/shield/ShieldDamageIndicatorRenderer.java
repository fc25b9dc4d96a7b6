/*
 * Draws every active damage indicator as camera-facing red text during a level render stage.
 * Expired indicators are dropped first. Each remaining one gets its interpolated position and
 * alpha, and nearly invisible ones are skipped. The rest are drawn as a minus sign plus the damage
 * through the shared buffer source, which is flushed at the end.
 */
package com.altefen.modum.client.shield;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws the floating damage numbers of shield hits, facing the camera.
 */
public final class ShieldDamageIndicatorRenderer {
    /**
     * Converts font pixels to blocks: one pixel is 0.025 blocks.
     */
    private static final float TEXT_SCALE = 0.025F;
    private static final int TEXT_RGB = 0xFF5555;

    private ShieldDamageIndicatorRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn before a level exists or while no indicator is active.
        if (minecraft.level == null || ShieldDamageIndicatorManager.getActive().isEmpty()) {
            return;
        }

        long gameTime = minecraft.level.getGameTime();
        // The fraction of the current tick, used to interpolate each indicator's motion and fade.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Expired entries are removed before the list is walked.
        ShieldDamageIndicatorManager.cleanup(gameTime);

        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();
        Font font = minecraft.font;
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();

        for (ShieldDamageIndicator indicator : ShieldDamageIndicatorManager.getActive()) {
            Vec3 position = indicator.getRenderPosition(gameTime, partialTick);
            float alpha = indicator.getAlpha(gameTime, partialTick);
            // The font treats an alpha byte below 4 as opaque, so nearly invisible numbers are
            // skipped instead.
            int alphaByte = Math.round(alpha * 255.0F);
            // For example, alpha 0.01 rounds to byte 3 and is skipped, while 0.02 gives 5 and is
            // drawn.
            if (alphaByte < 4) {
                continue;
            }
            String text = "-" + indicator.getDamage();

            poseStack.pushPose();
            poseStack.translate(position.x - cameraPos.x, position.y - cameraPos.y, position.z - cameraPos.z);
            // Turns the text to the camera's rotation, so it always faces the viewer.
            poseStack.mulPose(camera.rotation());
            // Flips y so the text reads upright, as name tags do.
            poseStack.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
            // The packed colour is the alpha byte over 0xFF5555, and an x offset of minus half the
            // width centres the text. There is no shadow, and 0xF000F0 is full-bright light, so
            // the numbers look the same in the dark.
            font.drawInBatch(
                    text,
                    -font.width(text) / 2.0F,
                    0.0F,
                    (alphaByte << 24) | TEXT_RGB,
                    false,
                    poseStack.last().pose(),
                    bufferSource,
                    Font.DisplayMode.NORMAL,
                    0,
                    0xF000F0
            );
            poseStack.popPose();
        }
        // Flushes the batched text so it is drawn within this stage.
        bufferSource.endBatch();
    }
}
