// Stand-in for Minecraft's Font: fixed-width text metrics (6 px per character); world text is recorded in the buffer source.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    public static final int CHAR_WIDTH = 6;

    /**
     * Each character counts a fixed 6 pixels here, while Minecraft's Font sums each glyph's own
     * advance, so real widths vary.
     */
    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            Vector3f p = pose.transformPosition(x, y, 0.0F, new Vector3f());
            source.texts.add(new MultiBufferSource.BufferSource.Text(text, p.x(), p.y(), p.z(), color, mode));
        }
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL
    }
}
