/*
 * Keeps a static list of ShieldZonePreview entries, at most one per source position, which the
 * click handler fills and the renderer reads every frame. Each show overload reduces a raw size,
 * an ActiveShield or a ShieldShape to a centre, a size, outline lines and a colour. It then
 * updates the entry already at that position or appends a new one stamped with the current game
 * time. cleanup removes entries whose isAlive fails and copies fresh data from ShieldRegistry into
 * the remaining ones.
 */
package com.altefen.modum.client.shield;

import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.shield.ActiveShield;
import com.altefen.modum.shield.ShieldRegistry;
import com.altefen.modum.shield.ShieldShape;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class ShieldZonePreviewManager {
    /**
     * getActive returns this list itself, and the renderer calls cleanup before it iterates, so
     * removals never happen during drawing.
     */
    private static final List<ShieldZonePreview> ACTIVE = new ArrayList<>();
    /**
     * Packed 0xRRGGBB values, which the renderer splits into channels.
     */
    private static final int ACTIVE_COLOR = 0x40A6FF;
    private static final int INACTIVE_COLOR = 0xFF5555;

    private ShieldZonePreviewManager() {
    }

    public static void show(BlockPos pos, int size) {
        // With an empty outline list, colorFor falls back to INACTIVE_COLOR unless the block
        // entity says otherwise, and the renderer draws a box.
        show(pos, Vec3.atCenterOf(pos), size, List.of());
    }

    public static void show(ActiveShield shield) {
        show(shield.sourcePos(), shield.center(), shield.size(), shield.outlineLines());
    }

    /**
     * The size is the largest bounds extent rounded up, and at least 1; extents of 3.2, 5 and 2
     * give 5, and extents of 0.4 give 1.
     */
    public static void show(BlockPos sourcePos, ShieldShape shape) {
        show(
                sourcePos,
                shape.bounds().getCenter(),
                Math.max(1, (int) Math.ceil(Math.max(
                        shape.bounds().getXsize(),
                        Math.max(shape.bounds().getYsize(), shape.bounds().getZsize())
                ))),
                shape.outlineLines()
        );
    }

    private static void show(BlockPos sourcePos, Vec3 center, int size, List<ShieldShape.OutlineLine> outlineLines) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // Without a loaded level, nothing is recorded.
            return;
        }

        long gameTime = minecraft.level.getGameTime();
        BlockPos immutable = sourcePos.immutable();
        // Having outline lines is what counts as active when the source is neither a
        // KalkanBlockEntity nor a directional controller.
        int colorRgb = colorFor(minecraft.level, immutable, !outlineLines.isEmpty());
        // A linear scan matches on the immutable position, so repeated clicks on the same source
        // refresh one entry instead of stacking new ones.
        for (ShieldZonePreview preview : ACTIVE) {
            if (preview.getSourcePos().equals(immutable)) {
                preview.updateCenter(center);
                preview.updateSize(size);
                preview.updateOutlineLines(outlineLines);
                preview.updateColorRgb(colorRgb);
                preview.refresh(gameTime);
                return;
            }
        }

        ACTIVE.add(new ShieldZonePreview(immutable, center, size, outlineLines, colorRgb, gameTime));
    }

    public static List<ShieldZonePreview> getActive() {
        return ACTIVE;
    }

    public static void cleanup(long gameTime) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && !ACTIVE.isEmpty()) {
            // The sync runs only when there is both a level and something to update.
            SableClientShieldSync.sync(0.0F);
        }

        Iterator<ShieldZonePreview> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            ShieldZonePreview preview = iterator.next();
            if (!preview.isAlive(gameTime)) {
                iterator.remove();
            } else if (minecraft.level != null) {
                ActiveShield shield = ShieldRegistry.getActive(minecraft.level, preview.getSourcePos());
                // A registered shield overwrites the shape data. Without one, only the colour is
                // updated and the last known shape stays.
                if (shield != null) {
                    preview.updateCenter(shield.center());
                    preview.updateSize(shield.size());
                    preview.updateOutlineLines(shield.outlineLines());
                    preview.updateColorRgb(colorFor(minecraft.level, preview.getSourcePos(), true));
                } else {
                    preview.updateColorRgb(colorFor(minecraft.level, preview.getSourcePos(), false));
                }
            }
        }
    }

    /**
     * A KalkanBlockEntity is active when its durability is positive and it is not radar-jammed. A
     * directional controller is active when its energy is positive and it is not jammed. Any other
     * block entity uses the fallback.
     */
    private static int colorFor(net.minecraft.world.level.Level level, BlockPos sourcePos, boolean activeFallback) {
        BlockEntity blockEntity = level.getBlockEntity(sourcePos);
        if (blockEntity instanceof KalkanBlockEntity shield) {
            return shield.getDurability() > 0 && !shield.isRadarJammed() ? ACTIVE_COLOR : INACTIVE_COLOR;
        }
        if (blockEntity instanceof DirectionalShieldControllerBlockEntity directional) {
            return directional.getEnergy() > 0 && !directional.isRadarJammed() ? ACTIVE_COLOR : INACTIVE_COLOR;
        }
        return activeFallback ? ACTIVE_COLOR : INACTIVE_COLOR;
    }
}
