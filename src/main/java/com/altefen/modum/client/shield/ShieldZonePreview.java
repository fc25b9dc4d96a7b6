/*
 * Mutable client record of a shield zone preview tied to a fixed source block. Its centre, size,
 * outline segments and colour can be replaced through the update methods. It expires
 * DURATION_TICKS after its start or its last refresh, so its holder must call refresh to keep it
 * visible and drop it once isAlive returns false.
 */
package com.altefen.modum.client.shield;

import com.altefen.modum.shield.ShieldShape;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class ShieldZonePreview {
    /**
     * 200 game ticks, ten seconds at the normal 20 ticks per second.
     */
    private static final int DURATION_TICKS = 200;

    private final BlockPos sourcePos;
    private Vec3 center;
    private int size;
    private List<ShieldShape.OutlineLine> outlineLines;
    private int colorRgb;
    private long expireTick;

    public ShieldZonePreview(BlockPos sourcePos, Vec3 center, int size, long startTick) {
        // This short form has no outline segments and uses the default colour 0x40A6FF.
        this(sourcePos, center, size, List.of(), 0x40A6FF, startTick);
    }

    public ShieldZonePreview(BlockPos sourcePos, Vec3 center, int size, List<ShieldShape.OutlineLine> outlineLines, int colorRgb, long startTick) {
        // A mutable position passed by the caller is turned into an immutable one, so later
        // changes to it cannot move this preview.
        this.sourcePos = sourcePos.immutable();
        this.center = center;
        this.size = size;
        // List.copyOf takes an unmodifiable snapshot and rejects null elements, so later edits to
        // the caller's list do not reach the preview.
        this.outlineLines = List.copyOf(outlineLines);
        this.colorRgb = colorRgb;
        this.expireTick = startTick + DURATION_TICKS;
    }

    public BlockPos getSourcePos() {
        return sourcePos;
    }

    public Vec3 getCenter() {
        return center;
    }

    public int getSize() {
        return size;
    }

    public List<ShieldShape.OutlineLine> getOutlineLines() {
        return outlineLines;
    }

    public int getColorRgb() {
        return colorRgb;
    }

    public boolean isAlive(long gameTime) {
        // E.g. a preview started at tick 1000 is alive through tick 1199 and expires at 1200.
        return gameTime < expireTick;
    }

    public void refresh(long gameTime) {
        // Expiry is set from the given time rather than added to the old expiry, so repeated
        // refreshes never push it more than 200 ticks ahead.
        this.expireTick = gameTime + DURATION_TICKS;
    }

    public void updateCenter(Vec3 center) {
        this.center = center;
    }

    public void updateSize(int size) {
        this.size = size;
    }

    public void updateOutlineLines(List<ShieldShape.OutlineLine> outlineLines) {
        // The same snapshot rule as the constructor applies to replacement outlines.
        this.outlineLines = List.copyOf(outlineLines);
    }

    public void updateColorRgb(int colorRgb) {
        this.colorRgb = colorRgb;
    }
}
