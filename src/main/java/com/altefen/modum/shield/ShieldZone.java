/*
 * Provides static geometry for a cube-shaped shield centred on a block or a point. Every query
 * rebuilds the axis-aligned box from the centre and size through getBounds; the BlockPos overloads
 * only convert to the block centre and delegate. distanceToBoundary measures how deep a point is
 * inside the box, or how far it is from the box when outside. tryBlockEntry and impactFromOutside
 * clip a segment against the box and report the crossed face as a ShieldHit. Both rely on
 * resolveFace and the EPSILON tolerance.
 */
package com.altefen.modum.shield;

import com.altefen.modum.block.KalkanBlock;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ShieldZone {
    /**
     * Tolerance for matching a hit point to a face plane and for treating motion as parallel to a
     * face.
     */
    private static final double EPSILON = 1.0E-4D;

    private ShieldZone() {
    }

    /**
     * The size comes from the block lookup in KalkanBlock.
     */
    public static int getSize(BlockGetter level, BlockPos center) {
        return KalkanBlock.getShieldSize(level, center);
    }

    public static AABB getBounds(BlockPos center, int size) {
        return getBounds(Vec3.atCenterOf(center), size);
    }

    /**
     * Spans halfExtent blocks each side plus the centre block's own half, so size 5 gives a 5-wide
     * box; an even size 4 also gives 5 wide.
     */
    public static AABB getBounds(Vec3 center, int size) {
        int halfExtent = size / 2;
        return new AABB(
                center.x - halfExtent - 0.5D,
                center.y - halfExtent - 0.5D,
                center.z - halfExtent - 0.5D,
                center.x + halfExtent + 0.5D,
                center.y + halfExtent + 0.5D,
                center.z + halfExtent + 0.5D
        );
    }

    public static boolean isInside(Vec3 position, BlockPos center, int size) {
        return isInside(position, Vec3.atCenterOf(center), size);
    }

    public static boolean isInside(Vec3 position, Vec3 center, int size) {
        return getBounds(center, size).contains(position);
    }

    public static double distanceToBoundary(Vec3 position, BlockPos center, int size) {
        return distanceToBoundary(position, Vec3.atCenterOf(center), size);
    }

    /**
     * When inside, returns the distance to the closest of the six faces. For example, centre (0.5,
     * 0.5, 0.5) and size 5 give bounds of -2 to 3 on each axis, so the point (0.5, 2.5, 0.5) gets
     * dx 2.5, dy 0.5 and dz 2.5, giving 0.5.
     */
    public static double distanceToBoundary(Vec3 position, Vec3 center, int size) {
        AABB bounds = getBounds(center, size);
        if (bounds.contains(position)) {
            double dx = Math.min(position.x - bounds.minX, bounds.maxX - position.x);
            double dy = Math.min(position.y - bounds.minY, bounds.maxY - position.y);
            double dz = Math.min(position.z - bounds.minZ, bounds.maxZ - position.z);
            return Math.min(dx, Math.min(dy, dz));
        }
        // When outside, clamps each axis to the box to find its nearest surface point. With the
        // same box, the point (5, 0.5, 0.5) clamps to x = 3, giving a distance of 2.
        double x = Mth.clamp(position.x, bounds.minX, bounds.maxX);
        double y = Mth.clamp(position.y, bounds.minY, bounds.maxY);
        double z = Mth.clamp(position.z, bounds.minZ, bounds.maxZ);
        return position.distanceTo(new Vec3(x, y, z));
    }

    public static Optional<ShieldHit> tryBlockEntry(Vec3 from, Vec3 to, BlockPos center, int size) {
        return tryBlockEntry(from, to, Vec3.atCenterOf(center), size);
    }

    public static Optional<ShieldHit> tryBlockEntry(Vec3 from, Vec3 to, Vec3 center, int size) {
        AABB bounds = getBounds(center, size);
        // A segment starting inside the box never produces a hit, so only entries from outside are
        // reported.
        if (bounds.contains(from)) {
            return Optional.empty();
        }

        // clip yields the first point where the from-to segment meets the box, or empty if the
        // segment misses it.
        Optional<Vec3> clip = bounds.clip(from, to);
        if (clip.isEmpty()) {
            return Optional.empty();
        }

        Vec3 hit = clip.get();
        Direction face = resolveFace(hit, bounds);
        Vec3 outwardNormal = Vec3.atLowerCornerOf(face.getNormal());
        // A dot product of the motion with the face normal decides the case. Moving along -x into
        // the EAST face (normal (1, 0, 0)) gives -1 and is blocked, while grazing along the face
        // gives 0 and is let through.
        Vec3 motion = to.subtract(from);
        // Only motion heading into the hit face is blocked
        if (motion.dot(outwardNormal) >= -EPSILON) {
            return Optional.empty();
        }

        return Optional.of(new ShieldHit(center, face, hit, outwardNormal, size));
    }

    public static Optional<ShieldHit> impactFromOutside(Vec3 outsidePoint, BlockPos center, int size) {
        return impactFromOutside(outsidePoint, Vec3.atCenterOf(center), size);
    }

    public static Optional<ShieldHit> impactFromOutside(Vec3 outsidePoint, Vec3 center, int size) {
        // A point inside the box has no outside impact.
        if (isInside(outsidePoint, center, size)) {
            return Optional.empty();
        }

        AABB bounds = getBounds(center, size);
        // Clips the segment from the point to the centre, so the hit is where that line crosses
        // the surface. For example, the point (10, 0.5, 0.5) with centre (0.5, 0.5, 0.5) and size
        // 5 hits x = 3 on the EAST face.
        Optional<Vec3> clip = bounds.clip(outsidePoint, center);
        if (clip.isEmpty()) {
            return Optional.empty();
        }

        Vec3 hit = clip.get();
        Direction face = resolveFace(hit, bounds);
        return Optional.of(new ShieldHit(center, face, hit, Vec3.atLowerCornerOf(face.getNormal()), size));
    }

    /**
     * Checks x first, then y, then z, testing min before max. On an edge or corner that lies on
     * several planes, the first match wins, and SOUTH is returned whenever no earlier plane
     * matches.
     */
    private static Direction resolveFace(Vec3 hit, AABB bounds) {
        if (Math.abs(hit.x - bounds.minX) < EPSILON) {
            return Direction.WEST;
        }
        if (Math.abs(hit.x - bounds.maxX) < EPSILON) {
            return Direction.EAST;
        }
        if (Math.abs(hit.y - bounds.minY) < EPSILON) {
            return Direction.DOWN;
        }
        if (Math.abs(hit.y - bounds.maxY) < EPSILON) {
            return Direction.UP;
        }
        if (Math.abs(hit.z - bounds.minZ) < EPSILON) {
            return Direction.NORTH;
        }
        return Direction.SOUTH;
    }

    /**
     * outwardNormal is the unit axis vector of face, and size is the size passed to the query that
     * produced the hit.
     */
    public record ShieldHit(Vec3 shieldCenter, Direction face, Vec3 hitPosition, Vec3 outwardNormal, int size) {
    }
}
