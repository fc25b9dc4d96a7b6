/*
 * Models a shield whose volume is a union of axis-aligned boxes defined in a local frame and
 * placed in the world by a pose object that is reached only through reflection. Each query maps
 * its world input to local coordinates with the inverse transform, tests it against the local
 * boxes, and maps any hit point and face normal back to world space. The constructor resolves the
 * three transform methods, copies the box lists, and computes the world center and both bounds;
 * outline boxes and lines are built on first request and then cached. When a transform fails with
 * a ReflectiveOperationException or LinkageError, the query is answered by a BoxShieldShape built
 * from the world center and size.
 */
package com.altefen.modum.shield;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoxelHullShieldShape implements ShieldShape {

    /**
     * Tolerance used in four places: matching a hit to a face, padding segment bounds, rejecting
     * motion that does not point into a face, and spotting a degenerate transformed normal.
     */
    private static final double EPSILON = 0.0001D;

    /**
     * Only the three methods below are called on the pose. getMethod finds public methods only, so
     * if any is missing the constructor throws and create returns empty.
     */
    private final Object pose;
    private final Method transformPosition;
    private final Method transformPositionInverse;
    private final Method transformNormal;

    private final List<AABB> localBoxes;
    /**
     * When no protected boxes are supplied, this is the same list as localBoxes, and containsLocal
     * then checks the boxes twice.
     */
    private final List<AABB> localProtectedBoxes;
    /**
     * Stays null until outlineBoxes is first called. If computing it fails, the fallback's boxes
     * are cached here for good.
     */
    private List<AABB> worldOutlineBoxes;
    /**
     * Filled on first call the same way as worldOutlineBoxes, with the fallback's lines cached if
     * that call fails.
     */
    private List<ShieldShape.OutlineLine> worldOutlineLines;
    /**
     * World position of the local center. It is computed in the constructor and passed into every
     * ShieldHit and the fallback.
     */
    private final Vec3 center;
    private final int size;
    private final AABB localBounds;
    /**
     * World AABB of the local bounds, padded by 0.25 on each side.
     */
    private final AABB worldBounds;
    private final BoxShieldShape fallback;

    public static Optional<VoxelHullShieldShape> create(
        final Object pose,
        final Vec3 localCenter,
        final int size,
        final List<AABB> localBoxes
    ) {
        // Passes an empty protected list, which the constructor treats as "protect the hull boxes
        // themselves".
        return create(pose, localCenter, size, localBoxes, List.of());
    }

    public static Optional<VoxelHullShieldShape> create(
        final Object pose,
        final Vec3 localCenter,
        final int size,
        final List<AABB> localBoxes,
        final List<AABB> localProtectedBoxes
    ) {
        // An empty box list must be refused here, because combineLocalBounds and nearestExitHit
        // call getFirst and would throw on it.
        if (pose == null || localCenter == null || size <= 0 || localBoxes == null || localBoxes.isEmpty()) {
            return Optional.empty();
        }

        try {
            return Optional.of(new VoxelHullShieldShape(pose, localCenter, size, localBoxes, localProtectedBoxes));
        } catch (final ReflectiveOperationException | LinkageError exception) {
            return Optional.empty();
        }
    }

    private VoxelHullShieldShape(
        final Object pose,
        final Vec3 localCenter,
        final int size,
        final List<AABB> localBoxes,
        final List<AABB> localProtectedBoxes
    ) throws ReflectiveOperationException {
        this.pose = pose;
        this.transformPosition = pose.getClass().getMethod("transformPosition", Vec3.class);
        this.transformPositionInverse = pose.getClass().getMethod("transformPositionInverse", Vec3.class);
        this.transformNormal = pose.getClass().getMethod("transformNormal", Vec3.class);
        // List.copyOf throws on null elements and keeps later changes by the caller from reaching
        // the shape.
        this.localBoxes = List.copyOf(localBoxes);
        this.localProtectedBoxes = localProtectedBoxes == null || localProtectedBoxes.isEmpty()
            ? this.localBoxes
            : List.copyOf(localProtectedBoxes);
        // The order matters here: center must exist before the fallback, and localBounds before
        // worldBounds, which reads it.
        this.center = this.toWorldOrThrow(localCenter);
        this.size = size;
        this.localBounds = combineLocalBounds(this.localBoxes);
        this.worldBounds = this.computeWorldBounds();
        this.fallback = new BoxShieldShape(this.center, size);
    }

    @Override
    public AABB bounds() {
        return this.worldBounds;
    }

    @Override
    public List<AABB> outlineBoxes() {
        // The outline is built lazily, so a shape that is never drawn never pays for it.
        if (this.worldOutlineBoxes == null) {
            try {
                this.worldOutlineBoxes = this.computeWorldOutlineBoxes();
            } catch (final ReflectiveOperationException | LinkageError exception) {
                this.worldOutlineBoxes = this.fallback.outlineBoxes();
            }
        }

        return this.worldOutlineBoxes;
    }

    @Override
    public List<ShieldShape.OutlineLine> outlineLines() {
        if (this.worldOutlineLines == null) {
            try {
                this.worldOutlineLines = this.computeWorldOutlineLines();
            } catch (final ReflectiveOperationException | LinkageError exception) {
                this.worldOutlineLines = this.fallback.outlineLines();
            }
        }

        return this.worldOutlineLines;
    }

    @Override
    public boolean contains(final Vec3 position) {
        try {
            final Vec3 local = this.toLocalOrThrow(position);
            return this.containsLocal(local);
        } catch (final ReflectiveOperationException | LinkageError exception) {
            return this.fallback.contains(position);
        }
    }

    /**
     * Takes the smallest per-box distance in local units. This equals a world distance only if the
     * pose transform keeps lengths unchanged.
     */
    @Override
    public double distanceToBoundary(final Vec3 position) {
        try {
            final Vec3 local = this.toLocalOrThrow(position);
            double best = Double.POSITIVE_INFINITY;
            for (final AABB box : this.localBoxes) {
                best = Math.min(best, distanceToBoxBoundary(local, box));
            }
            return best;
        } catch (final ReflectiveOperationException | LinkageError exception) {
            return this.fallback.distanceToBoundary(position);
        }
    }

    @Override
    public Optional<ShieldZone.ShieldHit> tryBlockEntry(final Vec3 from, final Vec3 to) {
        try {
            final Vec3 localFrom = this.toLocalOrThrow(from);
            // Motion that starts inside the hull is never blocked, so leaving the shield is always
            // allowed.
            if (this.containsLocal(localFrom)) {
                return Optional.empty();
            }

            final Vec3 localTo = this.toLocalOrThrow(to);
            // Cheap early out: if the segment's padded bounding box misses the whole hull's
            // bounds, no box can be clipped.
            if (!segmentBounds(localFrom, localTo).intersects(this.localBounds)) {
                return Optional.empty();
            }

            final Vec3 localMotion = localTo.subtract(localFrom);
            ShieldZone.ShieldHit bestHit = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (final AABB box : this.localBoxes) {
                // clip gives the first point where the segment from localFrom to localTo meets
                // this box, or empty if it misses.
                final Optional<Vec3> clip = box.clip(localFrom, localTo);
                if (clip.isEmpty()) {
                    continue;
                }

                final Vec3 localHit = clip.get();
                final Direction face = resolveFace(localHit, box);
                final Vec3 localNormal = Vec3.atLowerCornerOf(face.getNormal());
                // Only entry against a face's outward normal counts. For example, on the WEST face
                // with normal (-1,0,0), motion (1,0,0) gives a dot of -1 and is kept, while
                // grazing or outward motion is skipped.
                if (localMotion.dot(localNormal) >= -EPSILON) {
                    continue;
                }

                final Vec3 worldNormal = this.toWorldNormalOrThrow(localNormal);
                final Vec3 worldHit = this.toWorldOrThrow(localHit);
                // Squared world distance from the start point, so the box met first along the path
                // wins.
                final double distance = worldHit.distanceToSqr(from);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestHit = new ShieldZone.ShieldHit(this.center, face, worldHit, worldNormal, this.size);
                }
            }

            return Optional.ofNullable(bestHit);
        } catch (final ReflectiveOperationException | LinkageError exception) {
            return this.fallback.tryBlockEntry(from, to);
        }
    }

    @Override
    public Optional<ShieldZone.ShieldHit> impactFromOutside(final Vec3 outsidePoint) {
        try {
            final Vec3 localOutside = this.toLocalOrThrow(outsidePoint);
            // A point already inside has no impact from outside, so the result is empty.
            if (this.containsLocal(localOutside)) {
                return Optional.empty();
            }

            ShieldZone.ShieldHit bestHit = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (final AABB box : this.localBoxes) {
                // Aims from the outside point toward this box's center, so the hit is where that
                // line enters the box.
                final Optional<Vec3> clip = box.clip(localOutside, box.getCenter());
                if (clip.isEmpty()) {
                    continue;
                }

                final Vec3 localHit = clip.get();
                final Direction face = resolveFace(localHit, box);
                final Vec3 worldHit = this.toWorldOrThrow(localHit);
                final double distance = worldHit.distanceToSqr(outsidePoint);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    // The nearest entry point over all boxes, measured in world space, becomes the
                    // impact.
                    bestHit = new ShieldZone.ShieldHit(
                        this.center,
                        face,
                        worldHit,
                        this.toWorldNormalOrThrow(Vec3.atLowerCornerOf(face.getNormal())),
                        this.size
                    );
                }
            }

            return Optional.ofNullable(bestHit);
        } catch (final ReflectiveOperationException | LinkageError exception) {
            return this.fallback.impactFromOutside(outsidePoint);
        }
    }

    @Override
    public ShieldZone.ShieldHit nearestExitHit(final Vec3 position) {
        try {
            final Vec3 local = this.toLocalOrThrow(position);
            // getFirst is safe because create refuses empty lists. The loop then replaces this box
            // with the one whose boundary is closest.
            AABB bestBox = this.localBoxes.getFirst();
            double bestDistance = Double.POSITIVE_INFINITY;
            for (final AABB box : this.localBoxes) {
                final double distance = distanceToBoxBoundary(local, box);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestBox = box;
                }
            }

            // The exit is pushed through the nearest face of the chosen box, even when the
            // position lies outside every box.
            final Direction face = nearestFace(local, bestBox);
            final Vec3 localHit = pointOnFace(local, bestBox, face);
            final Vec3 localNormal = Vec3.atLowerCornerOf(face.getNormal());
            return new ShieldZone.ShieldHit(
                this.center,
                face,
                this.toWorldOrThrow(localHit),
                this.toWorldNormalOrThrow(localNormal),
                this.size
            );
        } catch (final ReflectiveOperationException | LinkageError exception) {
            return this.fallback.nearestExitHit(position);
        }
    }

    private boolean containsLocal(final Vec3 local) {
        // Quick reject against the union bounds of the hull boxes. This also means protected boxes
        // only count where they fall within those bounds.
        if (!this.localBounds.contains(local)) {
            return false;
        }

        for (final AABB box : this.localProtectedBoxes) {
            if (box.contains(local)) {
                return true;
            }
        }

        for (final AABB box : this.localBoxes) {
            if (box.contains(local)) {
                return true;
            }
        }

        return false;
    }

    private AABB computeWorldBounds() throws ReflectiveOperationException {
        // The 0.25 padding makes the world bounds slightly larger than the transformed hull.
        return this.toWorldAabb(this.localBounds).inflate(0.25D);
    }

    /**
     * The EPSILON padding gives an axis-aligned segment a nonzero thickness, so its bounds can
     * still intersect the hull when it runs along a face.
     */
    private static AABB segmentBounds(final Vec3 from, final Vec3 to) {
        return new AABB(
            Math.min(from.x, to.x),
            Math.min(from.y, to.y),
            Math.min(from.z, to.z),
            Math.max(from.x, to.x),
            Math.max(from.y, to.y),
            Math.max(from.z, to.z)
        ).inflate(EPSILON);
    }

    /**
     * Each result is the world AABB enclosing the transformed corners, so under rotation it is
     * larger than the box itself.
     */
    private List<AABB> computeWorldOutlineBoxes() throws ReflectiveOperationException {
        final List<AABB> boxes = new ArrayList<>(this.localBoxes.size());
        for (final AABB box : this.localBoxes) {
            boxes.add(this.toWorldAabb(box));
        }
        return List.copyOf(boxes);
    }

    /**
     * Transforms the 8 corners of each box and joins them with its 12 edges, so the lines follow
     * rotation exactly. For n boxes this gives 12n lines, and edges shared by adjacent boxes
     * appear more than once.
     */
    private List<ShieldShape.OutlineLine> computeWorldOutlineLines() throws ReflectiveOperationException {
        final List<ShieldShape.OutlineLine> lines = new ArrayList<>(this.localBoxes.size() * 12);
        for (final AABB box : this.localBoxes) {
            final Vec3 minMinMin = this.toWorldOrThrow(new Vec3(box.minX, box.minY, box.minZ));
            final Vec3 maxMinMin = this.toWorldOrThrow(new Vec3(box.maxX, box.minY, box.minZ));
            final Vec3 minMaxMin = this.toWorldOrThrow(new Vec3(box.minX, box.maxY, box.minZ));
            final Vec3 maxMaxMin = this.toWorldOrThrow(new Vec3(box.maxX, box.maxY, box.minZ));
            final Vec3 minMinMax = this.toWorldOrThrow(new Vec3(box.minX, box.minY, box.maxZ));
            final Vec3 maxMinMax = this.toWorldOrThrow(new Vec3(box.maxX, box.minY, box.maxZ));
            final Vec3 minMaxMax = this.toWorldOrThrow(new Vec3(box.minX, box.maxY, box.maxZ));
            final Vec3 maxMaxMax = this.toWorldOrThrow(new Vec3(box.maxX, box.maxY, box.maxZ));

            lines.add(new ShieldShape.OutlineLine(minMinMin, maxMinMin));
            lines.add(new ShieldShape.OutlineLine(minMinMin, minMaxMin));
            lines.add(new ShieldShape.OutlineLine(minMinMin, minMinMax));
            lines.add(new ShieldShape.OutlineLine(maxMinMin, maxMaxMin));
            lines.add(new ShieldShape.OutlineLine(maxMaxMin, minMaxMin));
            lines.add(new ShieldShape.OutlineLine(minMaxMin, minMaxMax));
            lines.add(new ShieldShape.OutlineLine(minMaxMax, minMinMax));
            lines.add(new ShieldShape.OutlineLine(minMinMax, maxMinMax));
            lines.add(new ShieldShape.OutlineLine(maxMinMax, maxMinMin));
            lines.add(new ShieldShape.OutlineLine(minMaxMax, maxMaxMax));
            lines.add(new ShieldShape.OutlineLine(maxMinMax, maxMaxMax));
            lines.add(new ShieldShape.OutlineLine(maxMaxMin, maxMaxMax));
        }

        return List.copyOf(lines);
    }

    /**
     * Takes the min and max over all 8 transformed corners. For example, a 1×1 square footprint
     * turned 45° about Y comes out about 1.414 wide.
     */
    private AABB toWorldAabb(final AABB box) throws ReflectiveOperationException {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        for (final double x : new double[] { box.minX, box.maxX }) {
            for (final double y : new double[] { box.minY, box.maxY }) {
                for (final double z : new double[] { box.minZ, box.maxZ }) {
                    final Vec3 world = this.toWorldOrThrow(new Vec3(x, y, z));
                    minX = Math.min(minX, world.x);
                    minY = Math.min(minY, world.y);
                    minZ = Math.min(minZ, world.z);
                    maxX = Math.max(maxX, world.x);
                    maxY = Math.max(maxY, world.y);
                    maxZ = Math.max(maxZ, world.z);
                }
            }
        }

        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Expects a non-empty list and grows the first box to cover every later one.
     */
    private static AABB combineLocalBounds(final List<AABB> boxes) {
        AABB result = boxes.getFirst();
        for (int i = 1; i < boxes.size(); i++) {
            final AABB box = boxes.get(i);
            result = new AABB(
                Math.min(result.minX, box.minX),
                Math.min(result.minY, box.minY),
                Math.min(result.minZ, box.minZ),
                Math.max(result.maxX, box.maxX),
                Math.max(result.maxY, box.maxY),
                Math.max(result.maxZ, box.maxZ)
            );
        }

        return result;
    }

    /**
     * Inside, this is the smallest gap to any face; outside, it is the Euclidean distance to the
     * nearest point of the box. For a box from 0 to 2 on each axis, (0.5,1,1) gives 0.5 and
     * (3,1,1) gives 1.
     */
    private static double distanceToBoxBoundary(final Vec3 local, final AABB box) {
        if (box.contains(local)) {
            final double dx = Math.min(local.x - box.minX, box.maxX - local.x);
            final double dy = Math.min(local.y - box.minY, box.maxY - local.y);
            final double dz = Math.min(local.z - box.minZ, box.maxZ - local.z);
            return Math.min(dx, Math.min(dy, dz));
        }

        final double closestX = clamp(local.x, box.minX, box.maxX);
        final double closestY = clamp(local.y, box.minY, box.maxY);
        final double closestZ = clamp(local.z, box.minZ, box.maxZ);
        return local.distanceTo(new Vec3(closestX, closestY, closestZ));
    }

    private static Direction nearestFace(final Vec3 local, final AABB box) {
        final double west = Math.abs(local.x - box.minX);
        final double east = Math.abs(box.maxX - local.x);
        final double down = Math.abs(local.y - box.minY);
        final double up = Math.abs(box.maxY - local.y);
        final double north = Math.abs(local.z - box.minZ);
        final double south = Math.abs(box.maxZ - local.z);

        // Ties keep the earlier face in the order west, east, down, up, north, south, because each
        // test uses strict less-than. The exact center of a cube therefore yields WEST.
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
        return face;
    }

    /**
     * First clamps the point into the box, then pins the chosen face's axis to that face. The
     * switch covers all six Direction values.
     */
    private static Vec3 pointOnFace(final Vec3 local, final AABB box, final Direction face) {
        final double x = clamp(local.x, box.minX, box.maxX);
        final double y = clamp(local.y, box.minY, box.maxY);
        final double z = clamp(local.z, box.minZ, box.maxZ);
        return switch (face) {
            case WEST -> new Vec3(box.minX, y, z);
            case EAST -> new Vec3(box.maxX, y, z);
            case DOWN -> new Vec3(x, box.minY, z);
            case UP -> new Vec3(x, box.maxY, z);
            case NORTH -> new Vec3(x, y, box.minZ);
            case SOUTH -> new Vec3(x, y, box.maxZ);
        };
    }

    /**
     * Faces are tested in a fixed order, so a hit on an edge or corner takes the first match. Any
     * hit not within EPSILON of the first five faces is reported as SOUTH.
     */
    private static Direction resolveFace(final Vec3 hit, final AABB box) {
        if (Math.abs(hit.x - box.minX) < EPSILON) {
            return Direction.WEST;
        }
        if (Math.abs(hit.x - box.maxX) < EPSILON) {
            return Direction.EAST;
        }
        if (Math.abs(hit.y - box.minY) < EPSILON) {
            return Direction.DOWN;
        }
        if (Math.abs(hit.y - box.maxY) < EPSILON) {
            return Direction.UP;
        }
        if (Math.abs(hit.z - box.minZ) < EPSILON) {
            return Direction.NORTH;
        }
        return Direction.SOUTH;
    }

    private Vec3 toWorldOrThrow(final Vec3 local) throws ReflectiveOperationException {
        return invokeVec3(this.transformPosition, local);
    }

    private Vec3 toLocalOrThrow(final Vec3 world) throws ReflectiveOperationException {
        return invokeVec3(this.transformPositionInverse, world);
    }

    private Vec3 toWorldNormalOrThrow(final Vec3 localNormal) throws ReflectiveOperationException {
        final Vec3 normal = invokeVec3(this.transformNormal, localNormal);
        // A transformed normal whose squared length is below EPSILON cannot be normalized
        // reliably, so the local axis normal is returned instead.
        if (normal.lengthSqr() < EPSILON) {
            return localNormal;
        }
        return normal.normalize();
    }

    private Vec3 invokeVec3(final Method method, final Vec3 value) throws ReflectiveOperationException {
        try {
            final Object result = method.invoke(this.pose, value);
            // A null or non-Vec3 result becomes a ReflectiveOperationException, which sends the
            // caller to the fallback.
            if (!(result instanceof Vec3 vec3)) {
                throw new ReflectiveOperationException(method.getName() + " did not return Vec3");
            }

            return vec3;
        } catch (final InvocationTargetException exception) {
            // Unwraps the cause so callers see the pose's own exception. Checked exceptions of
            // other kinds rethrow the wrapper, which is itself a ReflectiveOperationException.
            final Throwable cause = exception.getCause();
            if (cause instanceof ReflectiveOperationException reflectiveOperationException) {
                throw reflectiveOperationException;
            }
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }

            throw exception;
        }
    }

    /**
     * Expects min ≤ max, which holds for the box extents passed here.
     */
    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(value, max));
    }

}
