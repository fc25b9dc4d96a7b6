/*
 * Describes a shield volume that can answer containment, distance and hit queries, with each hit
 * reported as a ShieldZone.ShieldHit. The default methods build a wireframe outline. outlineLines
 * walks outlineBoxes, which by default is just the single bounds box, and adds twelve edges for
 * each box. Implementors need only bounds plus the query methods; shapes built from several boxes
 * can override outlineBoxes and still get their outline for free.
 */
package com.altefen.modum.shield;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface ShieldShape {
    /**
     * One straight edge of the outline, running between two box corners.
     */
    record OutlineLine(Vec3 from, Vec3 to) {
    }

    AABB bounds();

    /**
     * Each box returned here gets its own twelve edges and no edges are merged, so boxes that
     * touch draw their shared edges twice.
     */
    default List<AABB> outlineBoxes() {
        return List.of(bounds());
    }

    default List<OutlineLine> outlineLines() {
        List<OutlineLine> lines = new ArrayList<>();
        for (AABB box : outlineBoxes()) {
            addBoxLines(lines, box);
        }
        // List.copyOf returns an unmodifiable list, so callers cannot change the computed outline.
        return List.copyOf(lines);
    }

    boolean contains(Vec3 position);

    double distanceToBoundary(Vec3 position);

    Optional<ShieldZone.ShieldHit> tryBlockEntry(Vec3 from, Vec3 to);

    Optional<ShieldZone.ShieldHit> impactFromOutside(Vec3 outsidePoint);

    ShieldZone.ShieldHit nearestExitHit(Vec3 position);

    /**
     * Corner names give x, y and z in order as min or max. The twelve edges are each added once:
     * three leave the all-min corner, three enter the all-max corner, and six form a closed loop
     * through the remaining six corners.
     */
    private static void addBoxLines(List<OutlineLine> lines, AABB box) {
        Vec3 minMinMin = new Vec3(box.minX, box.minY, box.minZ);
        Vec3 maxMinMin = new Vec3(box.maxX, box.minY, box.minZ);
        Vec3 minMaxMin = new Vec3(box.minX, box.maxY, box.minZ);
        Vec3 maxMaxMin = new Vec3(box.maxX, box.maxY, box.minZ);
        Vec3 minMinMax = new Vec3(box.minX, box.minY, box.maxZ);
        Vec3 maxMinMax = new Vec3(box.maxX, box.minY, box.maxZ);
        Vec3 minMaxMax = new Vec3(box.minX, box.maxY, box.maxZ);
        Vec3 maxMaxMax = new Vec3(box.maxX, box.maxY, box.maxZ);
        lines.add(new OutlineLine(minMinMin, maxMinMin));
        lines.add(new OutlineLine(minMinMin, minMaxMin));
        lines.add(new OutlineLine(minMinMin, minMinMax));
        lines.add(new OutlineLine(maxMinMin, maxMaxMin));
        lines.add(new OutlineLine(maxMaxMin, minMaxMin));
        lines.add(new OutlineLine(minMaxMin, minMaxMax));
        lines.add(new OutlineLine(minMaxMax, minMinMax));
        lines.add(new OutlineLine(minMinMax, maxMinMax));
        lines.add(new OutlineLine(maxMinMax, maxMinMin));
        lines.add(new OutlineLine(minMaxMax, maxMaxMax));
        lines.add(new OutlineLine(maxMinMax, maxMaxMax));
        lines.add(new OutlineLine(maxMaxMin, maxMaxMax));
    }
}
