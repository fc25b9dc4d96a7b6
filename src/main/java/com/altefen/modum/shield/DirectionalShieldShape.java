/*
 * A one-sided flat shield projected from a block toward a facing direction. create builds an
 * axis-aligned slab whose center sits offset blocks from the projector's center along the facing.
 * The facing then serves as the outward normal for every query. An entry counts only when motion
 * heads from the front side into the plane and lands within the face plus a tolerance. Each hit is
 * clamped onto the slab and reported with the center, facing, outward normal, and the larger of
 * width and height as size.
 */
package com.altefen.modum.shield;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DirectionalShieldShape implements ShieldShape {
    /**
     * Threshold both for "not moving against the normal" and for near-zero denominators in
     * planeHit.
     */
    private static final double EPSILON = 0.0001D;
    /**
     * Minimum half thickness, which gives a 1/16-block slab. It is also used whenever depth is
     * zero or negative.
     */
    private static final double PLANE_HALF_THICKNESS = 0.03125D;
    /**
     * How far in front of the plane a point still counts as at the shield, and also the slack
     * allowed past the slab's edges.
     */
    private static final double ENTRY_SIDE_TOLERANCE = 0.45D;
    /**
     * How far behind the plane a point still counts as contained.
     */
    private static final double CONTAINMENT_TOLERANCE = 0.90D;
    private static final double EDGE_TOLERANCE = ENTRY_SIDE_TOLERANCE;

    private final Vec3 center;
    private final Direction facing;
    private final AABB bounds;
    private final int size;

    private DirectionalShieldShape(Vec3 center, Direction facing, AABB bounds, int size) {
        this.center = center;
        this.facing = facing;
        this.bounds = bounds;
        this.size = size;
    }

    public static DirectionalShieldShape create(BlockPos projectorPos, Direction facing, int width, int height, int depth, int offset) {
        // A null facing falls back to NORTH.
        Direction safeFacing = facing == null ? Direction.NORTH : facing;
        Vec3 normal = Vec3.atLowerCornerOf(safeFacing.getNormal());
        Vec3 center = Vec3.atCenterOf(projectorPos).add(normal.scale(offset));
        double halfWidth = width / 2.0D;
        double halfHeight = height / 2.0D;
        // For example, depth 0 gives 0.03125, depth 1 gives 0.5, and depth 3 gives 1.5.
        double halfDepth = depth <= 0 ? PLANE_HALF_THICKNESS : Math.max(PLANE_HALF_THICKNESS, depth / 2.0D);

        AABB bounds;
        // Depth always runs along the facing axis. For X facings, width spans Z. For Z facings,
        // width spans X. For up or down, height spans Z.
        if (safeFacing.getAxis() == Direction.Axis.X) {
            bounds = new AABB(
                    center.x - halfDepth, center.y - halfHeight, center.z - halfWidth,
                    center.x + halfDepth, center.y + halfHeight, center.z + halfWidth);
        } else if (safeFacing.getAxis() == Direction.Axis.Z) {
            bounds = new AABB(
                    center.x - halfWidth, center.y - halfHeight, center.z - halfDepth,
                    center.x + halfWidth, center.y + halfHeight, center.z + halfDepth);
        } else {
            bounds = new AABB(
                    center.x - halfWidth, center.y - halfDepth, center.z - halfHeight,
                    center.x + halfWidth, center.y + halfDepth, center.z + halfHeight);
        }
        // size is the larger face dimension, so width 5 and height 3 give 5.
        return new DirectionalShieldShape(center, safeFacing, bounds, Math.max(width, height));
    }

    @Override
    public AABB bounds() {
        return bounds;
    }

    @Override
    public List<AABB> outlineBoxes() {
        return List.of(bounds);
    }

    @Override
    public boolean contains(Vec3 position) {
        // This is the signed distance from the plane through center, positive on the facing side.
        // A point counts as contained from 0.45 in front to 0.9 behind, if it also lies within the
        // bounds grown by 0.45 on every axis.
        double planeDistance = position.subtract(center).dot(outwardNormal());
        return planeDistance <= ENTRY_SIDE_TOLERANCE
                && planeDistance >= -CONTAINMENT_TOLERANCE
                && isWithinFace(position, ENTRY_SIDE_TOLERANCE);
    }

    @Override
    public double distanceToBoundary(Vec3 position) {
        // Distance to the closest point of the slab, which is zero for any point inside it.
        double nx = clamp(position.x, bounds.minX, bounds.maxX);
        double ny = clamp(position.y, bounds.minY, bounds.maxY);
        double nz = clamp(position.z, bounds.minZ, bounds.maxZ);
        return position.distanceTo(new Vec3(nx, ny, nz));
    }

    @Override
    public Optional<ShieldZone.ShieldHit> tryBlockEntry(Vec3 from, Vec3 to) {
        Vec3 normal = outwardNormal();
        double previousDistance = from.subtract(center).dot(normal);
        double currentDistance = to.subtract(center).dot(normal);
        // Three cases reject the move: the start is on or behind the plane, the motion is not
        // heading against the normal, or the end is still more than 0.45 in front. For example, a
        // move from 2.0 in front to 0.5 behind is accepted.
        if (previousDistance <= 0.0D
                || to.subtract(from).dot(normal) >= -EPSILON
                || currentDistance > ENTRY_SIDE_TOLERANCE) {
            return Optional.empty();
        }

        Vec3 hit = planeHit(from, to, previousDistance, currentDistance, normal);
        // A crossing point beyond the bounds by more than 0.45 on any axis misses the shield.
        if (!isWithinFace(hit, ENTRY_SIDE_TOLERANCE)) {
            return Optional.empty();
        }

        // Clamping pulls a hit that fell in the tolerance margin back onto the slab.
        return Optional.of(hitAt(clampToFace(hit)));
    }

    @Override
    public Optional<ShieldZone.ShieldHit> impactFromOutside(Vec3 outsidePoint) {
        Vec3 normal = outwardNormal();
        double distance = outsidePoint.subtract(center).dot(normal);
        // A point on or behind the plane gives no hit.
        if (distance <= 0.0D) {
            return Optional.empty();
        }
        // The hit is the point dropped onto the plane along the normal.
        Vec3 hit = outsidePoint.subtract(normal.scale(distance));
        // The projected point can still miss if it lies more than 0.45 past the bounds.
        if (!isWithinFace(hit, ENTRY_SIDE_TOLERANCE)) {
            return Optional.empty();
        }
        return Optional.of(hitAt(clampToFace(hit)));
    }

    @Override
    public ShieldZone.ShieldHit nearestExitHit(Vec3 position) {
        // Clamping to the bounds gives the closest slab point. Unlike the box shape, this does not
        // pick a face; the hit always reports the facing.
        double x = clamp(position.x, bounds.minX, bounds.maxX);
        double y = clamp(position.y, bounds.minY, bounds.maxY);
        double z = clamp(position.z, bounds.minZ, bounds.maxZ);
        return hitAt(new Vec3(x, y, z));
    }

    private ShieldZone.ShieldHit hitAt(Vec3 hitPosition) {
        return new ShieldZone.ShieldHit(center, facing, hitPosition, outwardNormal(), size);
    }

    private Vec3 planeHit(Vec3 from, Vec3 to, double previousDistance, double currentDistance, Vec3 normal) {
        double denominator = previousDistance - currentDistance;
        if (Math.abs(denominator) > EPSILON) {
            // t is where the signed distance reaches zero along the move. For example, 2.0 to -0.5
            // gives 2.0 / 2.5 = 0.8. If the move ends still in front, say 1.0 to 0.3, t is 1.43
            // and is clamped to 1, so the hit is the end point.
            double t = clamp(previousDistance / denominator, 0.0D, 1.0D);
            return from.lerp(to, t);
        }
        // When the two distances are nearly equal, the end point is dropped onto the plane along
        // the normal instead of interpolating.
        return to.subtract(normal.scale(currentDistance));
    }

    private boolean isWithinFace(Vec3 position, double tolerance) {
        // Every axis is checked, including the thickness axis, so the margin applies in front of
        // and behind the slab as well.
        return position.x >= bounds.minX - tolerance && position.x <= bounds.maxX + tolerance
                && position.y >= bounds.minY - tolerance && position.y <= bounds.maxY + tolerance
                && position.z >= bounds.minZ - tolerance && position.z <= bounds.maxZ + tolerance;
    }

    private Vec3 clampToFace(Vec3 position) {
        return new Vec3(
                clamp(position.x, bounds.minX, bounds.maxX),
                clamp(position.y, bounds.minY, bounds.maxY),
                clamp(position.z, bounds.minZ, bounds.maxZ));
    }

    private Vec3 outwardNormal() {
        return Vec3.atLowerCornerOf(facing.getNormal());
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
