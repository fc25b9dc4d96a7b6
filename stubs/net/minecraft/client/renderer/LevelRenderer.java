// Stand-in for Minecraft's LevelRenderer: only the box outline helper, which emits the 12 edges as line vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box,
                                     float red, float green, float blue, float alpha) {
        float x0 = (float) box.minX, y0 = (float) box.minY, z0 = (float) box.minZ;
        float x1 = (float) box.maxX, y1 = (float) box.maxY, z1 = (float) box.maxZ;
        PoseStack.Pose pose = poseStack.last();
        float[] ys = {y0, y1};
        for (float y : ys) {
            line(pose, consumer, x0, y, z0, x1, y, z0, red, green, blue, alpha);
            line(pose, consumer, x1, y, z0, x1, y, z1, red, green, blue, alpha);
            line(pose, consumer, x1, y, z1, x0, y, z1, red, green, blue, alpha);
            line(pose, consumer, x0, y, z1, x0, y, z0, red, green, blue, alpha);
        }
        line(pose, consumer, x0, y0, z0, x0, y1, z0, red, green, blue, alpha);
        line(pose, consumer, x1, y0, z0, x1, y1, z0, red, green, blue, alpha);
        line(pose, consumer, x1, y0, z1, x1, y1, z1, red, green, blue, alpha);
        line(pose, consumer, x0, y0, z1, x0, y1, z1, red, green, blue, alpha);
    }

    private static void line(PoseStack.Pose pose, VertexConsumer consumer, float ax, float ay, float az,
                             float bx, float by, float bz, float red, float green, float blue, float alpha) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length > 0.0F) {
            dx /= length;
            dy /= length;
            dz /= length;
        }
        consumer.addVertex(pose, ax, ay, az).setColor(red, green, blue, alpha).setNormal(pose, dx, dy, dz);
        consumer.addVertex(pose, bx, by, bz).setColor(red, green, blue, alpha).setNormal(pose, dx, dy, dz);
    }
}
