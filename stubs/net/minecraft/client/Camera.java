// Stand-in for Minecraft's Camera: placed at the viewing entity's eyes each frame, facing its look direction.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    /** Stand-in for the game's setup: eyes of the entity; the rotation turns local -Z into its view direction. */
    public void setup(Entity entity, float partialTick) {
        this.position = entity.getEyePosition(partialTick);
        float yaw = entity.getYRot() * (float) (Math.PI / 180.0);
        float pitch = entity.getXRot() * (float) (Math.PI / 180.0);
        this.rotation.rotationYXZ((float) Math.PI - yaw, -pitch, 0.0F);
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
