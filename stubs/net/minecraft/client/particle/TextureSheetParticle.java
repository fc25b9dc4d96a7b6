// Stand-in for Minecraft's TextureSheetParticle (with SingleQuadParticle folded in): a camera-facing quad with a sprite.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) {
            setSprite(sprites.get(age, lifetime));
        }
    }

    /** Stand-in accessor for tests. */
    public TextureAtlasSprite getSprite() {
        return sprite;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    protected float getU0() {
        return sprite.getU0();
    }

    protected float getU1() {
        return sprite.getU1();
    }

    protected float getV0() {
        return sprite.getV0();
    }

    protected float getV1() {
        return sprite.getV1();
    }

    protected int getLightColor(float partialTick) {
        return 0xF000F0;
    }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        float px = (float) (xo + (x - xo) * partialTick - cam.x);
        float py = (float) (yo + (y - yo) * partialTick - cam.y);
        float pz = (float) (zo + (z - zo) * partialTick - cam.z);
        float s = getQuadSize(partialTick);
        int light = getLightColor(partialTick);
        float[][] corners = {{-1, -1, getU1(), getV1()}, {-1, 1, getU1(), getV0()}, {1, 1, getU0(), getV0()}, {1, -1, getU0(), getV1()}};
        for (float[] c : corners) {
            consumer.addVertex(px + c[0] * s, py + c[1] * s, pz).setUv(c[2], c[3])
                    .setColor(rCol, gCol, bCol, alpha).setLight(light);
        }
    }
}
