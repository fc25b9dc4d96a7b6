/*
 * Builds a hull-hugging shield shape for a ship plot and caches it per plot. create checks the
 * cache and otherwise calls buildGeometry, which reads the plot's loaded chunks through reflection
 * into a boolean grid covering the shield zone. The grid then goes through flood fills: the blocks
 * connected to the shield, and the air reachable from the grid border. From these come thin face
 * plates two blocks out from the hull, plates around a cushion of outside air, and a separate set
 * of protected-volume boxes, all merged into fewer boxes. Cached geometry has no pose, so it is
 * reused until it expires, and the pose is applied only in the last step.
 */
package com.altefen.modum.compat.sable;

import com.altefen.modum.shield.ShieldShape;
import com.altefen.modum.shield.ShieldZone;
import com.altefen.modum.shield.VoxelHullShieldShape;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SableHullShapeBuilder {
    /**
     * Thickness of every face plate, one sixteenth of a block, so a plate is a thin slab on one
     * side of a cell rather than a full cube.
     */
    private static final double FACE_THICKNESS = 1.0 / 16.0;
    /**
     * Tolerance in the merge sweep, so boxes whose edges should meet exactly still count as
     * touching despite floating-point error.
     */
    private static final double EPSILON = 1.0e-5;

    /**
     * Distance in blocks between a ship block and the shield face generated for it, leaving an air gap in between.
     */
    private static final int AIR_GAP_BLOCKS = 2;

    /**
     * Three seconds in nanoseconds; after this, the next create for the same key rebuilds the
     * geometry, so block changes show up within that time.
     */
    private static final long GEOMETRY_CACHE_NANOS = 3_000_000_000L;
    /**
     * Per-plot entry limit; adding a new key at this size first drops one existing entry.
     */
    private static final int MAX_GEOMETRY_CACHE_ENTRIES_PER_PLOT = 64;
    /**
     * The six face-neighbour offsets (+X, -X, +Y, -Y, +Z, -Z), shared by both flood fills and by
     * face generation; faceBox picks the plate side from the sign of the first nonzero component.
     */
    private static final int[][] DIRECTIONS = {
        {1, 0, 0},
        {-1, 0, 0},
        {0, 1, 0},
        {0, -1, 0},
        {0, 0, 1},
        {0, 0, -1}
    };
    /**
     * Weak keys on the plot object, so a plot's whole inner map goes away once the plot is no
     * longer strongly reachable; the inner map is keyed by shield position and size and is touched
     * only by the three synchronized cache methods.
     */
    private static final Map<Object, Map<CacheKey, CachedGeometry>> GEOMETRY_CACHE = new WeakHashMap<>();

    /**
     * Reflectively looked-up methods kept across calls; each accessor looks its method up again
     * when the target's class no longer matches the cached one.
     */
    private static Method getLoadedChunksMethod;
    private static Method getChunkMethod;
    private static Method getBoundingBoxMethod;
    private static Method minXMethod;
    private static Method minYMethod;
    private static Method minZMethod;
    private static Method maxXMethod;
    private static Method maxYMethod;
    private static Method maxZMethod;

    private SableHullShapeBuilder() {
    }

    /**
     * Returns null for null arguments, a non-positive size, or when no geometry can be built, and
     * otherwise the shape from VoxelHullShieldShape, which may also be null. Reflection failures
     * from reading the plot are thrown to the caller.
     */
    public static ShieldShape create(Object pose, Object plot, BlockPos shieldPos, int shieldSize) throws ReflectiveOperationException {
        if (pose == null || plot == null || shieldPos == null || shieldSize <= 0) {
            return null;
        }

        long now = System.nanoTime();
        // immutable() stops a mutable position passed by the caller from changing the key after it
        // is stored in the HashMap.
        CacheKey cacheKey = new CacheKey(shieldPos.immutable(), shieldSize);
        CachedGeometry geometry = getCachedGeometry(plot, cacheKey, now);
        if (geometry == null) {
            geometry = buildGeometry(plot, shieldPos, shieldSize, now);
            if (geometry == null) {
                // A failed build leaves no entry for this key, so nothing is cached for it and the
                // next call tries again.
                removeCachedGeometry(plot, cacheKey);
                return null;
            }
            putCachedGeometry(plot, cacheKey, geometry);
        }

        // Only this step depends on pose, which is why one cached geometry can serve every pose of
        // the same plot.
        return geometry.create(pose, shieldSize);
    }

    private static CachedGeometry buildGeometry(Object plot, BlockPos shieldPos, int shieldSize, long now) throws ReflectiveOperationException {
        // Local grid index = block coordinate minus the min corner computed below; every cell
        // array here uses that mapping.
        Vec3 localCenter = Vec3.atCenterOf(shieldPos);
        AABB limit = ShieldZone.getBounds(localCenter, shieldSize);
        // Turns the zone bounds into an inclusive block range: floor of the min and ceil of the
        // max minus one. Example: minX 10.5 and maxX 20.5 give blocks 10..20; a whole-number max
        // of 20.0 gives 10..19, so the block starting exactly at the max edge is excluded.
        int minX = (int) Math.floor(limit.minX);
        int minY = (int) Math.floor(limit.minY);
        int minZ = (int) Math.floor(limit.minZ);
        int maxX = (int) Math.ceil(limit.maxX) - 1;
        int maxY = (int) Math.ceil(limit.maxY) - 1;
        int maxZ = (int) Math.ceil(limit.maxZ) - 1;

        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        int depth = maxZ - minZ + 1;
        // Degenerate bounds would make zero-length arrays, and later code indexes [0][0] freely,
        // so these return early.
        if (width <= 0 || height <= 0 || depth <= 0) {
            return null;
        }

        boolean[][][] shipCells = new boolean[width][height][depth];
        // No non-air block inside the zone among the loaded chunks means there is no hull to wrap.
        boolean foundShipBlock = scanLoadedPlotChunks(plot, shipCells, minX, minY, minZ, maxX, maxY, maxZ);
        if (!foundShipBlock) {
            return null;
        }

        // The seed is the shield block's own grid index. Only blocks connected face-to-face to it
        // get plates; other blocks in the zone still block plates and exterior air.
        boolean[][][] connectedShipCells = connectedShipCells(shipCells, shieldPos.getX() - minX, shieldPos.getY() - minY, shieldPos.getZ() - minZ);
        if (!hasAnyCell(connectedShipCells)) {
            return null;
        }

        // Exterior air is computed from all ship cells, connected or not, so any block can seal
        // off an interior pocket.
        boolean[][][] exteriorAir = exteriorAirCells(shipCells);
        // Gap plates come first and cushion-surface plates are added to the same list, so one
        // merge pass below covers both.
        List<AABB> boxes = buildEveryExposedFaceBoxes(shipCells, connectedShipCells, minX, minY, minZ);
        boolean[][][] cushionCells = buildCushionCells(shipCells, connectedShipCells, exteriorAir);
        if (hasAnyCell(cushionCells)) {
            boxes.addAll(buildOuterFaceBoxes(cushionCells, connectedShipCells, minX, minY, minZ));
        }

        boxes = mergeAdjacentBoxes(boxes);
        if (boxes.isEmpty()) {
            return null;
        }

        // The protected volume is built from the same grids but kept apart from the plates, and an
        // empty result here does not stop the build.
        List<AABB> protectedVolumeBoxes = buildProtectedVolumeBoxes(shipCells, connectedShipCells, cushionCells, exteriorAir, minX, minY, minZ);
        protectedVolumeBoxes = mergeAdjacentBoxes(protectedVolumeBoxes);

        return new CachedGeometry(localCenter, boxes, protectedVolumeBoxes, now + GEOMETRY_CACHE_NANOS);
    }

    /**
     * Returns only a live entry; an expired entry is removed on read, so stale geometry is never
     * handed out.
     */
    private static synchronized CachedGeometry getCachedGeometry(Object plot, CacheKey key, long now) {
        Map<CacheKey, CachedGeometry> plotCache = GEOMETRY_CACHE.get(plot);
        if (plotCache == null) {
            return null;
        }

        CachedGeometry geometry = plotCache.get(key);
        if (geometry != null && !geometry.isExpired(now)) {
            return geometry;
        }

        plotCache.remove(key);
        return null;
    }

    private static synchronized void putCachedGeometry(Object plot, CacheKey key, CachedGeometry geometry) {
        Map<CacheKey, CachedGeometry> plotCache = GEOMETRY_CACHE.computeIfAbsent(plot, ignored -> new HashMap<>());
        // Eviction happens only for a new key; overwriting an existing key keeps the map at its
        // current size.
        if (plotCache.size() >= MAX_GEOMETRY_CACHE_ENTRIES_PER_PLOT && !plotCache.containsKey(key)) {
            // HashMap iteration order decides which entry is dropped, so it is not necessarily the
            // oldest.
            CacheKey firstKey = plotCache.keySet().iterator().next();
            plotCache.remove(firstKey);
        }

        plotCache.put(key, geometry);
    }

    private static synchronized void removeCachedGeometry(Object plot, CacheKey key) {
        Map<CacheKey, CachedGeometry> plotCache = GEOMETRY_CACHE.get(plot);
        if (plotCache != null) {
            plotCache.remove(key);
        }
    }

    /**
     * Record equality on position and size lets two requests for the same shield share one entry.
     */
    private record CacheKey(BlockPos shieldPos, int shieldSize) {
    }

    private record CachedGeometry(
        Vec3 localCenter,
        List<AABB> boxes,
        List<AABB> protectedVolumeBoxes,
        long expiresAtNanos
    ) {
        /**
         * List.copyOf gives unmodifiable lists, so callers cannot change a cached entry's boxes
         * later; it also rejects null elements, which the builders here never add.
         */
        private CachedGeometry {
            boxes = List.copyOf(boxes);
            protectedVolumeBoxes = List.copyOf(protectedVolumeBoxes);
        }

        private boolean isExpired(long now) {
            // Compares raw System.nanoTime values, the same clock create passes in.
            return now >= expiresAtNanos;
        }

        private ShieldShape create(Object pose, int shieldSize) throws ReflectiveOperationException {
            return VoxelHullShieldShape.create(pose, localCenter, shieldSize, boxes, protectedVolumeBoxes).orElse(null);
        }
    }

    /**
     * Sets a grid cell for every non-air block found in the loaded chunks and returns whether any
     * was found. It returns false when getLoadedChunks does not yield an Iterable, and skips
     * holders whose getChunk is not a LevelChunk.
     */
    private static boolean scanLoadedPlotChunks(
        Object plot,
        boolean[][][] shipCells,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
    ) throws ReflectiveOperationException {
        Object loadedChunks = invoke(getLoadedChunks(plot), plot);
        if (!(loadedChunks instanceof Iterable<?> iterable)) {
            return false;
        }

        boolean foundShipBlock = false;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (Object holder : iterable) {
            Object chunkObject = invoke(getChunk(holder), holder);
            if (!(chunkObject instanceof LevelChunk chunk)) {
                continue;
            }

            AABB scanBounds = chunkBounds(chunk);
            // Clips the chunk's full column to the zone with the same floor/ceil rule; a chunk
            // spanning x 16..32 covers blocks 16..31, and the continue below skips chunks that
            // miss the zone.
            int fromX = Math.max(minX, (int) Math.floor(scanBounds.minX));
            int fromY = Math.max(minY, (int) Math.floor(scanBounds.minY));
            int fromZ = Math.max(minZ, (int) Math.floor(scanBounds.minZ));
            int toX = Math.min(maxX, (int) Math.ceil(scanBounds.maxX) - 1);
            int toY = Math.min(maxY, (int) Math.ceil(scanBounds.maxY) - 1);
            int toZ = Math.min(maxZ, (int) Math.ceil(scanBounds.maxZ) - 1);

            if (fromX > toX || fromY > toY || fromZ > toZ) {
                continue;
            }

            for (int x = fromX; x <= toX; x++) {
                for (int y = fromY; y <= toY; y++) {
                    for (int z = fromZ; z <= toZ; z++) {
                        mutable.set(x, y, z);
                        BlockState state = chunk.getBlockState(mutable);
                        // Any non-air state counts as hull, including blocks with no collision
                        // shape.
                        if (!state.isAir()) {
                            foundShipBlock = true;
                            shipCells[x - minX][y - minY][z - minZ] = true;
                        }
                    }
                }
            }
        }

        return foundShipBlock;
    }

    /**
     * Breadth-first fill over the six face neighbours, starting from findConnectedSeed. It returns
     * an all-false grid when no seed is found, which buildGeometry treats as failure.
     */
    private static boolean[][][] connectedShipCells(boolean[][][] shipCells, int seedX, int seedY, int seedZ) {
        // Needs at least one cell per axis, which buildGeometry checks before calling.
        boolean[][][] connected = new boolean[shipCells.length][shipCells[0].length][shipCells[0][0].length];
        int[] seed = findConnectedSeed(shipCells, seedX, seedY, seedZ);
        if (seed == null) {
            return connected;
        }

        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // Cells are marked before being queued, so each cell enters the queue at most once.
        connected[seed[0]][seed[1]][seed[2]] = true;
        queue.add(seed);

        while (!queue.isEmpty()) {
            int[] current = queue.removeFirst();
            for (int[] direction : DIRECTIONS) {
                int x = current[0] + direction[0];
                int y = current[1] + direction[1];
                int z = current[2] + direction[2];
                if (!inBounds(shipCells, x, y, z) || connected[x][y][z] || !shipCells[x][y][z]) {
                    continue;
                }

                connected[x][y][z] = true;
                queue.add(new int[] {x, y, z});
            }
        }

        return connected;
    }

    /**
     * If the shield cell is not a ship cell, searches cubes of radius 1 and then 2 around it. It
     * returns the first ship cell in dx, dy, dz loop order, not the closest: with (5,5,5) empty
     * and both (4,4,4) and (5,5,6) filled, (4,4,4) wins because dx = -1 is scanned first.
     */
    private static int[] findConnectedSeed(boolean[][][] shipCells, int seedX, int seedY, int seedZ) {
        if (inBounds(shipCells, seedX, seedY, seedZ) && shipCells[seedX][seedY][seedZ]) {
            return new int[] {seedX, seedY, seedZ};
        }

        for (int radius = 1; radius <= AIR_GAP_BLOCKS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        int x = seedX + dx;
                        int y = seedY + dy;
                        int z = seedZ + dz;
                        if (!inBounds(shipCells, x, y, z) || !shipCells[x][y][z]) {
                            continue;
                        }

                        return new int[] {x, y, z};
                    }
                }
            }
        }

        return null;
    }

    /**
     * Marks exterior air cells within AIR_GAP_BLOCKS of any connected ship cell along every axis
     * at once, diagonals included, forming a padding layer whose outer surface becomes extra
     * plates.
     */
    private static boolean[][][] buildCushionCells(
        boolean[][][] shipCells,
        boolean[][][] connectedShipCells,
        boolean[][][] exteriorAir
    ) {
        boolean[][][] cushionCells = new boolean[shipCells.length][shipCells[0].length][shipCells[0][0].length];

        for (int x = 0; x < connectedShipCells.length; x++) {
            for (int y = 0; y < connectedShipCells[0].length; y++) {
                for (int z = 0; z < connectedShipCells[0][0].length; z++) {
                    if (!connectedShipCells[x][y][z]) {
                        continue;
                    }

                    markExteriorCushionAround(shipCells, exteriorAir, cushionCells, x, y, z);
                }
            }
        }

        return cushionCells;
    }

    private static void markExteriorCushionAround(
        boolean[][][] shipCells,
        boolean[][][] exteriorAir,
        boolean[][][] cushionCells,
        int shipX,
        int shipY,
        int shipZ
    ) {
        for (int dx = -AIR_GAP_BLOCKS; dx <= AIR_GAP_BLOCKS; dx++) {
            for (int dy = -AIR_GAP_BLOCKS; dy <= AIR_GAP_BLOCKS; dy++) {
                for (int dz = -AIR_GAP_BLOCKS; dz <= AIR_GAP_BLOCKS; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }

                    int x = shipX + dx;
                    int y = shipY + dy;
                    int z = shipZ + dz;
                    // Ship cells and enclosed interior air are never cushion, so the padding only
                    // grows outward.
                    if (!inBounds(shipCells, x, y, z) || shipCells[x][y][z] || !exteriorAir[x][y][z]) {
                        continue;
                    }

                    cushionCells[x][y][z] = true;
                }
            }
        }
    }

    /**
     * For each connected cell and each direction where the next two cells are both air, adds a
     * plate on the far side of the second cell. Example: a ship block at x = 10 facing +X gives a
     * plate from 13 to 13.0625, leaving cells 11 and 12 as the air gap. exteriorAir is not used
     * here, so inner pockets at least two cells deep get plates too.
     */
    private static List<AABB> buildEveryExposedFaceBoxes(
        boolean[][][] shipCells,
        boolean[][][] connectedShipCells,
        int minX,
        int minY,
        int minZ
    ) {
        List<AABB> boxes = new ArrayList<>();

        for (int x = 0; x < connectedShipCells.length; x++) {
            for (int y = 0; y < connectedShipCells[0].length; y++) {
                for (int z = 0; z < connectedShipCells[0][0].length; z++) {
                    if (!connectedShipCells[x][y][z]) {
                        continue;
                    }

                    for (int[] direction : DIRECTIONS) {
                        int nearAirX = x + direction[0];
                        int nearAirY = y + direction[1];
                        int nearAirZ = z + direction[2];
                        int shieldAirX = x + direction[0] * AIR_GAP_BLOCKS;
                        int shieldAirY = y + direction[1] * AIR_GAP_BLOCKS;
                        int shieldAirZ = z + direction[2] * AIR_GAP_BLOCKS;

                        // No plate if the gap would leave the grid or if any block, connected or
                        // not, sits in either gap cell.
                        if (!inBounds(shipCells, nearAirX, nearAirY, nearAirZ)
                            || !inBounds(shipCells, shieldAirX, shieldAirY, shieldAirZ)
                            || shipCells[nearAirX][nearAirY][nearAirZ]
                            || shipCells[shieldAirX][shieldAirY][shieldAirZ]) {
                            continue;
                        }

                        boxes.add(faceBox(minX + shieldAirX, minY + shieldAirY, minZ + shieldAirZ, direction));
                    }
                }
            }
        }

        return boxes;
    }

    /**
     * Outlines the cushion: a cushion cell gets a plate on each side whose neighbour is neither
     * cushion nor connected ship, so faces toward open air, unconnected blocks or the zone edge
     * are all closed.
     */
    private static List<AABB> buildOuterFaceBoxes(
        boolean[][][] cushionCells,
        boolean[][][] connectedShipCells,
        int minX,
        int minY,
        int minZ
    ) {
        List<AABB> boxes = new ArrayList<>();

        for (int x = 0; x < cushionCells.length; x++) {
            for (int y = 0; y < cushionCells[0].length; y++) {
                for (int z = 0; z < cushionCells[0][0].length; z++) {
                    if (!cushionCells[x][y][z]) {
                        continue;
                    }

                    for (int[] direction : DIRECTIONS) {
                        int nx = x + direction[0];
                        int ny = y + direction[1];
                        int nz = z + direction[2];
                        // A neighbour outside the grid always counts as open, so the shell is
                        // closed at the zone bounds.
                        if (inBounds(cushionCells, nx, ny, nz)
                            && (cushionCells[nx][ny][nz] || connectedShipCells[nx][ny][nz])) {
                            continue;
                        }

                        boxes.add(faceBox(minX + x, minY + y, minZ + z, direction));
                    }
                }
            }
        }

        return boxes;
    }

    /**
     * Protected cells are connected ship, cushion, or air that the border flood fill could not
     * reach. Blocks not connected to the shield are never protected.
     */
    private static List<AABB> buildProtectedVolumeBoxes(
        boolean[][][] shipCells,
        boolean[][][] connectedShipCells,
        boolean[][][] cushionCells,
        boolean[][][] exteriorAir,
        int minX,
        int minY,
        int minZ
    ) {
        boolean[][][] protectedVolumeCells = new boolean[shipCells.length][shipCells[0].length][shipCells[0][0].length];

        for (int x = 0; x < shipCells.length; x++) {
            for (int y = 0; y < shipCells[0].length; y++) {
                for (int z = 0; z < shipCells[0][0].length; z++) {
                    if (connectedShipCells[x][y][z]
                        || cushionCells[x][y][z]
                        || !shipCells[x][y][z] && !exteriorAir[x][y][z]) {
                        protectedVolumeCells[x][y][z] = true;
                    }
                }
            }
        }

        return buildCellBoxes(protectedVolumeCells, minX, minY, minZ);
    }

    /**
     * Run-length encodes each (x, y) column along Z into unit-by-unit boxes of any length.
     * Example: z cells false, true, true, false, true give boxes over z 1..3 and 4..5, shifted by
     * minZ.
     */
    private static List<AABB> buildCellBoxes(
        boolean[][][] cells,
        int minX,
        int minY,
        int minZ
    ) {
        List<AABB> boxes = new ArrayList<>();
        int depth = cells[0][0].length;

        for (int x = 0; x < cells.length; x++) {
            for (int y = 0; y < cells[0].length; y++) {
                int z = 0;
                while (z < depth) {
                    while (z < depth && !cells[x][y][z]) {
                        z++;
                    }

                    if (z >= depth) {
                        break;
                    }

                    int startZ = z;
                    while (z < depth && cells[x][y][z]) {
                        z++;
                    }

                    boxes.add(new AABB(
                        minX + x,
                        minY + y,
                        minZ + startZ,
                        minX + x + 1,
                        minY + y + 1,
                        minZ + z
                    ));
                }
            }
        }

        return boxes;
    }

    /**
     * Three passes, X then Y then Z; each joins only boxes whose bounds on the other two axes
     * match exactly. A list of fewer than two boxes is returned as the same object.
     */
    private static List<AABB> mergeAdjacentBoxes(List<AABB> boxes) {
        if (boxes.size() < 2) {
            return boxes;
        }

        List<AABB> merged = boxes;
        for (int axis = 0; axis < 3; axis++) {
            merged = mergeAdjacentBoxesAlongAxis(merged, axis);
        }

        return merged;
    }

    /**
     * Groups boxes by their exact cross-section, sorts each group by its start on the axis, and
     * sweeps, joining the next box when it starts at or before the current end plus EPSILON.
     * Example: X spans 0..1 and 1..2 become 0..2, while 0..1 and 1.5..2 stay apart. Output order
     * follows HashMap iteration.
     */
    private static List<AABB> mergeAdjacentBoxesAlongAxis(List<AABB> boxes, int axis) {
        Map<MergeKey, List<AABB>> groups = new HashMap<>();
        for (AABB box : boxes) {
            groups.computeIfAbsent(MergeKey.of(axis, box), ignored -> new ArrayList<>()).add(box);
        }

        List<AABB> merged = new ArrayList<>(boxes.size());
        for (List<AABB> group : groups.values()) {
            group.sort(Comparator.comparingDouble(candidate -> axisMin(candidate, axis)));

            AABB current = group.getFirst();
            for (int i = 1; i < group.size(); i++) {
                AABB next = group.get(i);
                // Compares with the end of the box grown so far, so a chain of touching boxes
                // folds into one.
                if (axisMin(next, axis) <= axisMax(current, axis) + EPSILON) {
                    current = unionAlongAxis(current, next, axis);
                } else {
                    merged.add(current);
                    current = next;
                }
            }
            merged.add(current);
        }

        return merged;
    }

    /**
     * Axis 0 is X and 1 is Y; any other value means Z, here and in axisMax, unionAlongAxis and
     * MergeKey.
     */
    private static double axisMin(AABB box, int axis) {
        return switch (axis) {
            case 0 -> box.minX;
            case 1 -> box.minY;
            default -> box.minZ;
        };
    }

    private static double axisMax(AABB box, int axis) {
        return switch (axis) {
            case 0 -> box.maxX;
            case 1 -> box.maxY;
            default -> box.maxZ;
        };
    }

    /**
     * Keeps the first box's bounds on the other two axes, which is correct only because both boxes
     * come from the same MergeKey group.
     */
    private static AABB unionAlongAxis(AABB first, AABB second, int axis) {
        return switch (axis) {
            case 0 -> new AABB(
                Math.min(first.minX, second.minX), first.minY, first.minZ,
                Math.max(first.maxX, second.maxX), first.maxY, first.maxZ);
            case 1 -> new AABB(
                first.minX, Math.min(first.minY, second.minY), first.minZ,
                first.maxX, Math.max(first.maxY, second.maxY), first.maxZ);
            default -> new AABB(
                first.minX, first.minY, Math.min(first.minZ, second.minZ),
                first.maxX, first.maxY, Math.max(first.maxZ, second.maxZ));
        };
    }

    /**
     * Holds the min and max on the two axes not being merged; record equality on these doubles is
     * what groups boxes in mergeAdjacentBoxesAlongAxis.
     */
    private record MergeKey(int axis, double aMin, double aMax, double bMin, double bMax) {
        private static MergeKey of(int axis, AABB box) {
            return switch (axis) {
                case 0 -> new MergeKey(axis, box.minY, box.maxY, box.minZ, box.maxZ);
                case 1 -> new MergeKey(axis, box.minX, box.maxX, box.minZ, box.maxZ);
                default -> new MergeKey(axis, box.minX, box.maxX, box.minY, box.maxY);
            };
        }
    }

    /**
     * Builds a FACE_THICKNESS slab just outside block (x, y, z) on the side the direction points
     * to, covering the full face. Example: direction {-1, 0, 0} at x = 5 spans X from 4.9375 to 5.
     */
    private static AABB faceBox(int x, int y, int z, int[] direction) {
        if (direction[0] < 0) {
            return new AABB(x - FACE_THICKNESS, y, z, x, y + 1, z + 1);
        }
        if (direction[0] > 0) {
            return new AABB(x + 1, y, z, x + 1 + FACE_THICKNESS, y + 1, z + 1);
        }
        if (direction[1] < 0) {
            return new AABB(x, y - FACE_THICKNESS, z, x + 1, y, z + 1);
        }
        if (direction[1] > 0) {
            return new AABB(x, y + 1, z, x + 1, y + 1 + FACE_THICKNESS, z + 1);
        }
        if (direction[2] < 0) {
            return new AABB(x, y, z - FACE_THICKNESS, x + 1, y + 1, z);
        }
        return new AABB(x, y, z + 1, x + 1, y + 1, z + 1 + FACE_THICKNESS);
    }

    /**
     * Flood fill from every non-ship cell on the six faces of the grid, which treats the zone edge
     * as open to the outside. Air reachable in face steps is exterior; the rest is enclosed.
     * Diagonal gaps between blocks do not connect air.
     */
    private static boolean[][][] exteriorAirCells(boolean[][][] shipCells) {
        boolean[][][] exterior = new boolean[shipCells.length][shipCells[0].length][shipCells[0][0].length];
        ArrayDeque<int[]> queue = new ArrayDeque<>();

        for (int x = 0; x < shipCells.length; x++) {
            for (int y = 0; y < shipCells[0].length; y++) {
                enqueueExteriorAir(shipCells, exterior, queue, x, y, 0);
                enqueueExteriorAir(shipCells, exterior, queue, x, y, shipCells[0][0].length - 1);
            }
        }

        for (int x = 0; x < shipCells.length; x++) {
            for (int z = 0; z < shipCells[0][0].length; z++) {
                enqueueExteriorAir(shipCells, exterior, queue, x, 0, z);
                enqueueExteriorAir(shipCells, exterior, queue, x, shipCells[0].length - 1, z);
            }
        }

        for (int y = 0; y < shipCells[0].length; y++) {
            for (int z = 0; z < shipCells[0][0].length; z++) {
                enqueueExteriorAir(shipCells, exterior, queue, 0, y, z);
                enqueueExteriorAir(shipCells, exterior, queue, shipCells.length - 1, y, z);
            }
        }

        while (!queue.isEmpty()) {
            int[] current = queue.removeFirst();
            for (int[] direction : DIRECTIONS) {
                enqueueExteriorAir(shipCells, exterior, queue, current[0] + direction[0], current[1] + direction[1], current[2] + direction[2]);
            }
        }

        return exterior;
    }

    private static void enqueueExteriorAir(
        boolean[][][] shipCells,
        boolean[][][] exterior,
        ArrayDeque<int[]> queue,
        int x,
        int y,
        int z
    ) {
        // Skipping cells outside the grid, ship cells and cells already visited keeps the fill
        // inside the grid and queues each cell at most once.
        if (!inBounds(shipCells, x, y, z) || shipCells[x][y][z] || exterior[x][y][z]) {
            return;
        }

        exterior[x][y][z] = true;
        queue.add(new int[] {x, y, z});
    }

    private static boolean hasAnyCell(boolean[][][] cells) {
        for (boolean[][] plane : cells) {
            for (boolean[] row : plane) {
                for (boolean cell : row) {
                    if (cell) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the sizes from the [0] sub-arrays, which is valid because every grid here is allocated
     * as a full box.
     */
    private static boolean inBounds(boolean[][][] cells, int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < cells.length && y < cells[0].length && z < cells[0][0].length;
    }

    private static AABB holderBounds(Object holder, LevelChunk chunk) throws ReflectiveOperationException {
        Object bounds = invoke(getBoundingBox(holder), holder);
        if (bounds == null) {
            return null;
        }

        ChunkPos chunkPos = chunk.getPos();
        int chunkMinX = chunkPos.getMinBlockX();
        int chunkMinZ = chunkPos.getMinBlockZ();
        int minX = invokeInt(minX(bounds), bounds);
        int minY = invokeInt(minY(bounds), bounds);
        int minZ = invokeInt(minZ(bounds), bounds);
        int maxX = invokeInt(maxX(bounds), bounds);
        int maxY = invokeInt(maxY(bounds), bounds);
        int maxZ = invokeInt(maxZ(bounds), bounds);

        return new AABB(
            chunkMinX + minX,
            minY,
            chunkMinZ + minZ,
            chunkMinX + maxX + 1.0,
            maxY + 1.0,
            chunkMinZ + maxZ + 1.0
        );
    }

    private static AABB chunkBounds(LevelChunk chunk) {
        ChunkPos chunkPos = chunk.getPos();
        return new AABB(
            chunkPos.getMinBlockX(),
            chunk.getMinBuildHeight(),
            chunkPos.getMinBlockZ(),
            chunkPos.getMaxBlockX() + 1.0,
            chunk.getMaxBuildHeight(),
            chunkPos.getMaxBlockZ() + 1.0
        );
    }

    /**
     * getMethod finds only public methods, inherited ones included; if the method is missing,
     * NoSuchMethodException propagates out of create.
     */
    private static Method getLoadedChunks(Object plot) throws NoSuchMethodException {
        if (getLoadedChunksMethod == null || getLoadedChunksMethod.getDeclaringClass() != plot.getClass()) {
            getLoadedChunksMethod = plot.getClass().getMethod("getLoadedChunks");
        }
        return getLoadedChunksMethod;
    }

    /**
     * Looked up on the holder's runtime class, so holders of several classes each cause a new
     * lookup when the class changes between calls.
     */
    private static Method getChunk(Object holder) throws NoSuchMethodException {
        if (getChunkMethod == null || getChunkMethod.getDeclaringClass() != holder.getClass()) {
            getChunkMethod = holder.getClass().getMethod("getChunk");
        }
        return getChunkMethod;
    }

    private static Method getBoundingBox(Object holder) throws NoSuchMethodException {
        if (getBoundingBoxMethod == null || getBoundingBoxMethod.getDeclaringClass() != holder.getClass()) {
            getBoundingBoxMethod = holder.getClass().getMethod("getBoundingBox");
        }
        return getBoundingBoxMethod;
    }

    private static Method minX(Object bounds) throws NoSuchMethodException {
        if (minXMethod == null || !minXMethod.getDeclaringClass().isInstance(bounds)) {
            minXMethod = bounds.getClass().getMethod("minX");
        }
        return minXMethod;
    }

    private static Method minY(Object bounds) throws NoSuchMethodException {
        if (minYMethod == null || !minYMethod.getDeclaringClass().isInstance(bounds)) {
            minYMethod = bounds.getClass().getMethod("minY");
        }
        return minYMethod;
    }

    private static Method minZ(Object bounds) throws NoSuchMethodException {
        if (minZMethod == null || !minZMethod.getDeclaringClass().isInstance(bounds)) {
            minZMethod = bounds.getClass().getMethod("minZ");
        }
        return minZMethod;
    }

    private static Method maxX(Object bounds) throws NoSuchMethodException {
        if (maxXMethod == null || !maxXMethod.getDeclaringClass().isInstance(bounds)) {
            maxXMethod = bounds.getClass().getMethod("maxX");
        }
        return maxXMethod;
    }

    private static Method maxY(Object bounds) throws NoSuchMethodException {
        if (maxYMethod == null || !maxYMethod.getDeclaringClass().isInstance(bounds)) {
            maxYMethod = bounds.getClass().getMethod("maxY");
        }
        return maxYMethod;
    }

    private static Method maxZ(Object bounds) throws NoSuchMethodException {
        if (maxZMethod == null || !maxZMethod.getDeclaringClass().isInstance(bounds)) {
            maxZMethod = bounds.getClass().getMethod("maxZ");
        }
        return maxZMethod;
    }

    private static int invokeInt(Method method, Object target) throws ReflectiveOperationException {
        Object result = invoke(method, target);
        if (result instanceof Number number) {
            return number.intValue();
        }
        throw new ReflectiveOperationException(method.getName() + " did not return a number");
    }

    /**
     * Unwraps InvocationTargetException so the caller sees the target's own reflective, runtime or
     * error exception. Any other checked cause is rethrown still wrapped, which stays within the
     * declared ReflectiveOperationException.
     */
    private static Object invoke(Method method, Object target, Object... args) throws ReflectiveOperationException {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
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
}
