/*
 * An axis-aligned cube shield shape, identified by center and size. Bounds, containment, distance
 * and entry tests are handed to ShieldZone's static helpers. nearestExitHit is computed here
 * instead. It measures how far the point is from each of the six faces, picks the closest face,
 * and projects the point onto it.
 */
package com.altefen.modum.shield;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record BoxShieldShape(Vec3 center, int size) implements ShieldShape {
    @Override
    public AABB bounds() {
        return ShieldZone.getBounds(center, size);
    }

    @Override
    public boolean contains(Vec3 position) {
        return ShieldZone.isInside(position, center, size);
    }

    @Override
    public double distanceToBoundary(Vec3 position) {
        return ShieldZone.distanceToBoundary(position, center, size);
    }

    @Override
    public Optional<ShieldZone.ShieldHit> tryBlockEntry(Vec3 from, Vec3 to) {
        return ShieldZone.tryBlockEntry(from, to, center, size);
    }

    @Override
    public Optional<ShieldZone.ShieldHit> impactFromOutside(Vec3 outsidePoint) {
        return ShieldZone.impactFromOutside(outsidePoint, center, size);
    }

    @Override
    public ShieldZone.ShieldHit nearestExitHit(Vec3 position) {
        AABB bounds = bounds();
        // Each value is the gap to one face and is positive while the point is inside. For
        // example, x = 3 with bounds from 0 to 10 gives west 3 and east 7.
        double west = position.x - bounds.minX;
        double east = bounds.maxX - position.x;
        double down = position.y - bounds.minY;
        double up = bounds.maxY - position.y;
        double north = position.z - bounds.minZ;
        double south = bounds.maxZ - position.z;

        // Every comparison is strict less-than, so a tie keeps the earlier face in the order west,
        // east, down, up, north, south.
        Direction face = Direction.WEST;
        double distance = west;
        if (east < distance) {
            face = Direction.EAST;
            distance = east;
        }
        if (down < distance) {
            face = Direction.DOWN;
            distance = down;
        }
        if (up < distance) {
            face = Direction.UP;
            distance = up;
        }
        if (north < distance) {
            face = Direction.NORTH;
            distance = north;
        }
        if (south < distance) {
            face = Direction.SOUTH;
        }

        // This is the outward unit normal of the chosen face; EAST gives (1, 0, 0).
        Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
        // The hit keeps the point's two coordinates along the face and replaces the third with
        // that face's plane. A point outside the box therefore lands on a face plane but is not
        // clamped to the face's extent.
        Vec3 hitPosition = switch (face) {
            case WEST -> new Vec3(bounds.minX, position.y, position.z);
            case EAST -> new Vec3(bounds.maxX, position.y, position.z);
            case DOWN -> new Vec3(position.x, bounds.minY, position.z);
            case UP -> new Vec3(position.x, bounds.maxY, position.z);
            case NORTH -> new Vec3(position.x, position.y, bounds.minZ);
            case SOUTH -> new Vec3(position.x, position.y, bounds.maxZ);
        };
        return new ShieldZone.ShieldHit(center, face, hitPosition, normal, size);
    }
}
