// Stand-in for Minecraft's GuiGraphics: records text, fills, blits and tooltips (positions after the pose transform).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Records every call as data instead of drawing it as Minecraft's GuiGraphics does, storing
 * positions after the current pose transform, rounded to whole pixels.
 */
public class GuiGraphics {
    public record Text(String text, int x, int y, int color, boolean shadow) {
    }

    public record Fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public record Blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                       int textureWidth, int textureHeight) {
    }

    public record Tooltip(List<String> lines, int x, int y) {
    }

    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    public final List<Tooltip> tooltips = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    private int[] transform(int x, int y) {
        Vector3f p = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
        return new int[]{Math.round(p.x()), Math.round(p.y())};
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        int[] p = transform(x, y);
        texts.add(new Text(text, p[0], p[1], color, dropShadow));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        int[] a = transform(Math.min(minX, maxX), Math.min(minY, maxY));
        int[] b = transform(Math.max(minX, maxX), Math.max(minY, maxY));
        fills.add(new Fill(a[0], a[1], b[0], b[1], color));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        int[] p = transform(x, y);
        blits.add(new Blit(texture, p[0], p[1], width, height, u, v, textureWidth, textureHeight));
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderTooltip(font, stack.getHoverName(), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<? extends Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        List<String> strings = new ArrayList<>();
        for (Component line : lines) {
            strings.add(line.getString());
        }
        int[] p = transform(mouseX, mouseY);
        tooltips.add(new Tooltip(List.copyOf(strings), p[0], p[1]));
    }

    /** Stand-in: every recorded string, in drawing order. */
    public List<String> strings() {
        List<String> out = new ArrayList<>();
        texts.forEach(t -> out.add(t.text()));
        return out;
    }
}
