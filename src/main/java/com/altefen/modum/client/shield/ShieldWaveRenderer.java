/*
 * Draws the impact waves held by ShieldImpactManager during the level-render event. Each live
 * effect becomes one camera-relative, fully lit translucent quad that grows and shrinks with a
 * sine pulse and fades quadratically over its life. render prunes expired effects, then makes one
 * pass per wave texture, drawing each effect in the batch its textureIndex selects.
 * renderElectricWave turns progress and damage into size, alpha and colour. drawFaceQuad builds a
 * frame around the hit normal, and addVertex writes each corner.
 */
package com.altefen.modum.client.shield;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class ShieldWaveRenderer {
    /**
     * ShieldImpactManager picks an index into this array when it spawns an effect, and the
     * renderer batches by that same index.
     */
    public static final ResourceLocation[] WAVE_TEXTURES = {
            ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/effect/shield_barrier_1.png"),
            ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/effect/shield_barrier_2.png"),
            ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/effect/shield_barrier_3.png"),
            ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/effect/shield_barrier_4.png"),
            ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/effect/shield_barrier_5.png"),
            ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/effect/shield_barrier_6.png"),
            ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/effect/shield_barrier_7.png"),
            ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/effect/shield_barrier_8.png"),
            ResourceLocation.fromNamespaceAndPath("shieldgrid", "textures/effect/shield_barrier_9.png")
    };

    private ShieldWaveRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || ShieldImpactManager.getActive().isEmpty()) {
            return;
        }

        long gameTime = minecraft.level.getGameTime();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Pruning with the same game time used for progress keeps the list bounded while effects
        // keep spawning.
        ShieldImpactManager.cleanup(gameTime);

        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();

        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();

        // One batch per wave texture
        for (int textureIndex = 0; textureIndex < WAVE_TEXTURES.length; textureIndex++) {
            // Each texture needs its own render type, so effects are grouped by texture, and
            // endBatch after the inner loop flushes that texture's quads before the next buffer is
            // requested.
            RenderType renderType = RenderType.entityTranslucent(WAVE_TEXTURES[textureIndex]);
            VertexConsumer consumer = bufferSource.getBuffer(renderType);
            for (ShieldImpactEffect effect : ShieldImpactManager.getActive()) {
                if (effect.textureIndex() != textureIndex) {
                    continue;
                }
                float progress = effect.progress(partialTick, gameTime);
                // Progress can reach 1 between ticks, before cleanup removes the effect; at that
                // point its alpha would be zero, so it is skipped.
                if (progress >= 1.0F) {
                    continue;
                }
                renderElectricWave(consumer, matrix, camera, effect, progress);
            }
            bufferSource.endBatch(renderType);
        }
    }

    private static void renderElectricWave(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, ShieldImpactEffect effect, float progress) {
        Vec3 center = effect.position();
        Direction face = effect.face();

        // The pulse rises from 0 to 1 at mid-life and back to 0. For damage 40 at progress 0.5,
        // damageScale is 0.25, sizeBoost 0.75 + 0.5 × 0.55 = 1.025 and halfSize 2.2 × 1.025 ≈
        // 2.26, with alpha 0.25.
        float pulse = Mth.sin(progress * (float) Math.PI);
        // Damage of 160 or more gives the largest boost, 1.3; damage of zero or less gives the
        // smallest, 0.75.
        float damageScale = Mth.clamp(effect.damage() / 160.0F, 0.0F, 1.0F);
        float sizeBoost = 0.75F + Mth.sqrt(damageScale) * 0.55F;

        float halfSize = (0.55F + pulse * 1.65F) * sizeBoost;
        // Quadratic decay: full brightness at impact point, invisible at 1.0.
        float fade = 1.0F - progress;
        float alpha = fade * fade;
        float[] color = effectColor(effect.effectColor());

        drawFaceQuad(consumer, matrix, camera, center, face, effect.normal(), halfSize, alpha, color[0], color[1], color[2]);
    }

    /**
     * Unpacks 0xRRGGBB into three 0..1 floats and ignores any higher bits; e.g. 0x2060C0 gives
     * about 0.125, 0.376 and 0.753.
     */
    private static float[] effectColor(int color) {
        return new float[]{
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F
        };
    }

    private static void drawFaceQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 center,
            Direction face,
            Vec3 hitNormal,
            float halfSize,
            float alpha,
            float red,
            float green,
            float blue
    ) {
        // Near-zero hit normals fall back to the block face's axis normal, because normalizing a
        // zero vector gives no usable direction.
        Vec3 normal = hitNormal.lengthSqr() < 1.0E-6D ? Vec3.atLowerCornerOf(face.getNormal()) : hitNormal.normalize();
        // The reference axis must not be nearly parallel to the normal, or the cross product
        // collapses; near-vertical normals use X and all others use Y.
        Vec3 reference = Math.abs(normal.y) > 0.95D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 tangentU = reference.cross(normal).normalize();
        // Both tangents are perpendicular to each other and to the normal, so the square lies flat
        // on the hit surface.
        Vec3 tangentV = normal.cross(tangentU).normalize();
        // The quad is lifted 0.02 blocks along the normal so it sits just in front of the surface
        // instead of fighting it for depth.
        Vec3 surface = center.add(normal.scale(0.02D));

        Vec3 bottomLeft = surface.add(tangentU.scale(-halfSize)).add(tangentV.scale(-halfSize));
        Vec3 bottomRight = surface.add(tangentU.scale(halfSize)).add(tangentV.scale(-halfSize));
        Vec3 topRight = surface.add(tangentU.scale(halfSize)).add(tangentV.scale(halfSize));
        Vec3 topLeft = surface.add(tangentU.scale(-halfSize)).add(tangentV.scale(halfSize));

        float u0 = 0.0F;
        float u1 = 1.0F;
        // Packed maximum block and sky light, so the wave renders at full brightness whatever the
        // surrounding light.
        int light = 0xF000F0;

        // The corners trace the square's edge in order. V is 1 on the bottom edge and 0 on the
        // top, so the texture's top lies along +tangentV.
        addVertex(consumer, matrix, camera, bottomLeft, u0, 1.0F, red, green, blue, alpha, light, normal);
        addVertex(consumer, matrix, camera, bottomRight, u1, 1.0F, red, green, blue, alpha, light, normal);
        addVertex(consumer, matrix, camera, topRight, u1, 0.0F, red, green, blue, alpha, light, normal);
        addVertex(consumer, matrix, camera, topLeft, u0, 0.0F, red, green, blue, alpha, light, normal);
    }

    private static void addVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 worldPos,
            float u,
            float v,
            float red,
            float green,
            float blue,
            float alpha,
            int light,
            Vec3 normal
    ) {
        // Subtracting the camera first keeps the float coordinates small even far from the world
        // origin.
        consumer.addVertex(
                        matrix,
                        (float) (worldPos.x - camera.x),
                        (float) (worldPos.y - camera.y),
                        (float) (worldPos.z - camera.z)
                )
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal((float) normal.x, (float) normal.y, (float) normal.z);
    }
}
