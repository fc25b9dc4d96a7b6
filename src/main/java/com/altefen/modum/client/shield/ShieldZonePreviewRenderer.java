/*
 * Draws each shield-zone preview as coloured world-space line segments during a level render
 * stage, after letting ShieldZonePreviewManager expire and refresh its entries. A preview with its
 * own outline lines draws those. Otherwise it draws the registered shield's outline, or a box from
 * ShieldZone.getBounds when no shield is registered at the source. Coordinates are made relative
 * to the camera before they are emitted, and all lines go into the shared lines buffer, which is
 * flushed once at the end.
 */
package com.altefen.modum.client.shield;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.altefen.modum.shield.ActiveShield;
import com.altefen.modum.shield.ShieldRegistry;
import com.altefen.modum.shield.ShieldShape;
import com.altefen.modum.shield.ShieldZone;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class ShieldZonePreviewRenderer {
    private static final float ALPHA = 0.9F;
    /**
     * A segment this short has no usable direction for its vertex normals, so it is skipped.
     */
    private static final double MIN_LINE_LENGTH_SQR = 1.0E-6D;

    private ShieldZonePreviewRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returning early here also skips cleanup and its sync when there is nothing to draw.
        if (minecraft.level == null || ShieldZonePreviewManager.getActive().isEmpty()) {
            return;
        }

        long gameTime = minecraft.level.getGameTime();
        // cleanup runs first so expired previews are gone and colours and shapes are current
        // before anything is drawn.
        ShieldZonePreviewManager.cleanup(gameTime);

        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());

        for (ShieldZonePreview preview : ShieldZonePreviewManager.getActive()) {
            float red = red(preview.getColorRgb());
            float green = green(preview.getColorRgb());
            float blue = blue(preview.getColorRgb());
            // A preview's own outline lines take priority over anything looked up in the registry.
            if (!preview.getOutlineLines().isEmpty()) {
                for (ShieldShape.OutlineLine line : preview.getOutlineLines()) {
                    renderLine(poseStack, consumer, camera, line.from(), line.to(), red, green, blue);
                }
                continue;
            }

            ActiveShield shield = ShieldRegistry.getActive(minecraft.level, preview.getSourcePos());
            if (shield == null) {
                // The box comes from the stored centre and size and is shifted by minus the camera
                // position, in the same way renderLine shifts its endpoints.
                AABB bounds = ShieldZone.getBounds(preview.getCenter(), preview.getSize());
                AABB relative = bounds.move(-camera.x, -camera.y, -camera.z);
                LevelRenderer.renderLineBox(poseStack, consumer, relative, red, green, blue, ALPHA);
                continue;
            }

            for (ShieldShape.OutlineLine line : shield.outlineLines()) {
                renderLine(poseStack, consumer, camera, line.from(), line.to(), red, green, blue);
            }
        }

        // Flushing only the lines type draws this frame's preview geometry once all previews have
        // been added.
        bufferSource.endBatch(RenderType.lines());
    }

    private static void renderLine(PoseStack poseStack, VertexConsumer consumer, Vec3 camera, Vec3 from, Vec3 to,
                                   float red, float green, float blue) {
        Vec3 direction = to.subtract(from);
        if (direction.lengthSqr() < MIN_LINE_LENGTH_SQR) {
            return;
        }

        // The lines render type takes the segment's unit direction as each vertex's normal, and
        // both endpoints share it.
        Vec3 normal = direction.normalize();
        PoseStack.Pose pose = poseStack.last();
        consumer.addVertex(pose, (float) (from.x - camera.x), (float) (from.y - camera.y), (float) (from.z - camera.z))
                .setColor(red, green, blue, ALPHA)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        consumer.addVertex(pose, (float) (to.x - camera.x), (float) (to.y - camera.y), (float) (to.z - camera.z))
                .setColor(red, green, blue, ALPHA)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Shifts the wanted byte down, masks it, and scales it to the range 0 to 1; for 0x8000FF, red
     * gives 128/255, about 0.502.
     */
    private static float red(int colorRgb) {
        return ((colorRgb >> 16) & 0xFF) / 255.0F;
    }

    private static float green(int colorRgb) {
        return ((colorRgb >> 8) & 0xFF) / 255.0F;
    }

    private static float blue(int colorRgb) {
        return (colorRgb & 0xFF) / 255.0F;
    }
}
