/*
 * A flat, one-sided rectangular shield in any orientation, given by a center, a unit normal and
 * two in-plane axes. Each position is converted to (width, height, normalDistance) coordinates
 * relative to center, and every test works in that frame. Containment spans 0.45 in front to 0.9
 * behind the plane. Entry needs motion from the front side that crosses onto the plane within the
 * rectangle plus 0.45. Hits are clamped onto the rectangle. The constructor precomputes the axis
 * direction closest to the normal for hit reports, and an axis-aligned box enclosing the contained
 * slab.
 */
package com.altefen.modum.shield;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class OrientedDirectionalShieldShape implements ShieldShape {
    private static final double EPSILON = 0.0001D;
    private static final double ENTRY_SIDE_TOLERANCE = 0.45D;
    private static final double CONTAINMENT_TOLERANCE = 0.90D;
    private static final double EDGE_TOLERANCE = ENTRY_SIDE_TOLERANCE;

    private final Vec3 center;
    private final Vec3 normal;
    private final Vec3 widthAxis;
    private final Vec3 heightAxis;
    private final double halfWidth;
    private final double halfHeight;
    private final int size;
    private final Direction face;
    private final AABB bounds;

    public OrientedDirectionalShieldShape(Vec3 center, Vec3 normal, Vec3 widthAxis, Vec3 heightAxis, int width, int height) {
        this.center = center;
        // Vectors with squared length at or below 0.0001 are replaced by defaults: normal (0, 0,
        // -1), width along +X, height along +Y. The axes are only normalized, not made
        // perpendicular, and project reads each coordinate as a plain dot product with its axis.
        this.normal = normalizeOr(normal, new Vec3(0.0D, 0.0D, -1.0D));
        this.widthAxis = normalizeOr(widthAxis, new Vec3(1.0D, 0.0D, 0.0D));
        this.heightAxis = normalizeOr(heightAxis, new Vec3(0.0D, 1.0D, 0.0D));
        // Half extents are at least 0.5, so a width of 0 still yields a 1-block-wide rectangle,
        // while size is taken from the raw width and height.
        this.halfWidth = Math.max(0.5D, width / 2.0D);
        this.halfHeight = Math.max(0.5D, height / 2.0D);
        this.size = Math.max(width, height);
        // This is the axis direction with the largest dot product against the normal. Because the
        // comparison is strict, ties go to the first in Direction.values order.
        this.face = nearestDirection(this.normal);
        this.bounds = buildBounds();
    }

    @Override
    public AABB bounds() {
        return bounds;
    }

    @Override
    public List<OutlineLine> outlineLines() {
        List<OutlineLine> lines = new ArrayList<>();
        // The four corners lie in the plane at zero normal offset and are joined in the order a,
        // b, c, d, a.
        Vec3 a = point(-halfWidth, -halfHeight, 0.0D);
        Vec3 b = point(halfWidth, -halfHeight, 0.0D);
        Vec3 c = point(halfWidth, halfHeight, 0.0D);
        Vec3 d = point(-halfWidth, halfHeight, 0.0D);
        lines.add(new OutlineLine(a, b));
        lines.add(new OutlineLine(b, c));
        lines.add(new OutlineLine(c, d));
        lines.add(new OutlineLine(d, a));
        return List.copyOf(lines);
    }

    @Override
    public boolean contains(Vec3 position) {
        Projection projection = project(position);
        // For example, with halfWidth 2 and halfHeight 1, a point projected to (1, 2, -0.5) fails,
        // because 2 exceeds 1 + 0.45.
        return projection.normalDistance() <= ENTRY_SIDE_TOLERANCE
                && projection.normalDistance() >= -CONTAINMENT_TOLERANCE
                && Math.abs(projection.width()) <= halfWidth + EDGE_TOLERANCE
                && Math.abs(projection.height()) <= halfHeight + EDGE_TOLERANCE;
    }

    @Override
    public double distanceToBoundary(Vec3 position) {
        Projection projection = project(position);
        // The nearest point lies on the zero-thickness rectangle itself, so points in front of or
        // behind it keep their full normal distance.
        double clampedWidth = clamp(projection.width(), -halfWidth, halfWidth);
        double clampedHeight = clamp(projection.height(), -halfHeight, halfHeight);
        Vec3 nearest = point(clampedWidth, clampedHeight, 0.0D);
        return position.distanceTo(nearest);
    }

    @Override
    public Optional<ShieldZone.ShieldHit> tryBlockEntry(Vec3 from, Vec3 to) {
        double previousDistance = project(from).normalDistance();
        double currentDistance = project(to).normalDistance();
        // Same three rejections as the axis-aligned version: the start is on or behind the plane,
        // the motion does not head against the normal, or the end is still more than 0.45 in
        // front.
        if (previousDistance <= 0.0D
                || to.subtract(from).dot(normal) >= -EPSILON
                || currentDistance > ENTRY_SIDE_TOLERANCE) {
            return Optional.empty();
        }

        Vec3 hit = planeHit(from, to, previousDistance, currentDistance);
        // Only the in-plane coordinates are tested; the crossing point already lies on or near the
        // plane.
        if (!isWithinFace(hit, ENTRY_SIDE_TOLERANCE)) {
            return Optional.empty();
        }
        return Optional.of(hitAt(clampToFace(hit)));
    }

    @Override
    public Optional<ShieldZone.ShieldHit> impactFromOutside(Vec3 outsidePoint) {
        double distance = project(outsidePoint).normalDistance();
        if (distance <= 0.0D) {
            return Optional.empty();
        }
        // Subtracting distance times the unit normal lands exactly on the plane.
        Vec3 hit = outsidePoint.subtract(normal.scale(distance));
        if (!isWithinFace(hit, ENTRY_SIDE_TOLERANCE)) {
            return Optional.empty();
        }
        return Optional.of(hitAt(clampToFace(hit)));
    }

    @Override
    public ShieldZone.ShieldHit nearestExitHit(Vec3 position) {
        // The normal distance is discarded, so any position maps to the closest point of the
        // rectangle.
        return hitAt(clampToFace(position));
    }

    private ShieldZone.ShieldHit hitAt(Vec3 hitPosition) {
        return new ShieldZone.ShieldHit(center, face, hitPosition, normal, size);
    }

    private Vec3 clampToFace(Vec3 position) {
        Projection projection = project(position);
        // The normal component is dropped, so the result always lies on the plane.
        return point(
                clamp(projection.width(), -halfWidth, halfWidth),
                clamp(projection.height(), -halfHeight, halfHeight),
                0.0D);
    }

    private boolean isWithinFace(Vec3 position, double tolerance) {
        Projection projection = project(position);
        return Math.abs(projection.width()) <= halfWidth + tolerance
                && Math.abs(projection.height()) <= halfHeight + tolerance;
    }

    private Vec3 planeHit(Vec3 from, Vec3 to, double previousDistance, double currentDistance) {
        double denominator = previousDistance - currentDistance;
        if (Math.abs(denominator) > EPSILON) {
            double t = clamp(previousDistance / denominator, 0.0D, 1.0D);
            return from.lerp(to, t);
        }
        return to.subtract(normal.scale(currentDistance));
    }

    private Projection project(Vec3 position) {
        // Working relative to center makes every coordinate zero at the rectangle's middle.
        Vec3 relative = position.subtract(center);
        return new Projection(
                relative.dot(widthAxis),
                relative.dot(heightAxis),
                relative.dot(normal));
    }

    private Vec3 point(double width, double height, double normalOffset) {
        return center
                .add(widthAxis.scale(width))
                .add(heightAxis.scale(height))
                .add(normal.scale(normalOffset));
    }

    private AABB buildBounds() {
        // These are the eight corners of the containment slab, from 0.45 in front to 0.9 behind.
        // Their min and max give an axis-aligned box, which is then grown by 0.05 on each side.
        Vec3[] points = new Vec3[] {
                point(-halfWidth, -halfHeight, ENTRY_SIDE_TOLERANCE),
                point(halfWidth, -halfHeight, ENTRY_SIDE_TOLERANCE),
                point(-halfWidth, halfHeight, ENTRY_SIDE_TOLERANCE),
                point(halfWidth, halfHeight, ENTRY_SIDE_TOLERANCE),
                point(-halfWidth, -halfHeight, -CONTAINMENT_TOLERANCE),
                point(halfWidth, -halfHeight, -CONTAINMENT_TOLERANCE),
                point(-halfWidth, halfHeight, -CONTAINMENT_TOLERANCE),
                point(halfWidth, halfHeight, -CONTAINMENT_TOLERANCE)
        };
        double minX = points[0].x;
        double minY = points[0].y;
        double minZ = points[0].z;
        double maxX = points[0].x;
        double maxY = points[0].y;
        double maxZ = points[0].z;
        for (Vec3 point : points) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            minZ = Math.min(minZ, point.z);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            maxZ = Math.max(maxZ, point.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.05D);
    }

    private static Vec3 normalizeOr(Vec3 value, Vec3 fallback) {
        if (value.lengthSqr() <= EPSILON) {
            return fallback.normalize();
        }
        return value.normalize();
    }

    private static Direction nearestDirection(Vec3 normal) {
        Direction best = Direction.NORTH;
        // Starting below any possible dot product ensures the first direction is always taken.
        double bestDot = -Double.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            double dot = normal.dot(Vec3.atLowerCornerOf(direction.getNormal()));
            if (dot > bestDot) {
                best = direction;
                bestDot = dot;
            }
        }
        return best;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * These are the coordinates of a position relative to center: along the width axis, along the
     * height axis, and along the normal.
     */
    private record Projection(double width, double height, double normalDistance) {
    }
}
