/*
 * Each call mirrors the shields carried on Sable sub-levels into the client ShieldRegistry, with
 * positions moved into world space. sync returns early without a level or when the sable mod is
 * absent, then walks container, sub-levels, each sub-level's render pose for the partial tick, its
 * plot, and the plot's block entity actors. Kalkan and directional controller entities are
 * registered through syncState or syncDirectionalState, and their source positions are collected
 * per level. Positions synced on the previous call but not seen this time are marked inactive.
 * Sable methods are found by reflection, cached in static fields on first use, and any failure is
 * logged once and skips that frame.
 */
package com.altefen.modum.client.shield;

import com.altefen.modum.ShieldGridMod;
import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;
import com.altefen.modum.compat.sable.SableHullShapeBuilder;
import com.altefen.modum.shield.OrientedDirectionalShieldShape;
import com.altefen.modum.shield.ShieldRegistry;
import com.altefen.modum.shield.ShieldShape;
import com.altefen.modum.shield.ShieldShapeMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class SableClientShieldSync {

  /**
   * Weak level keys (levels compare by identity) keep each client level's last synced positions
   * separate, so leftovers can be marked inactive on the next sync, and drop a level once it is left.
   */
  private static final Map<ClientLevel, Set<BlockPos>> LAST_SYNCED = new WeakHashMap<>();
  // Sable API handles, resolved reflectively so the mod works without Sable on the classpath
  private static Class<?> clientContainerClass;
  private static Method getContainerMethod;
  private static Method getAllSubLevelsMethod;
  private static Method renderPoseMethod;
  private static Method getPlotMethod;
  private static Method getBlockEntityActorsMethod;
  private static Method transformPositionMethod;
  /**
   * Set on the first failure and never reset, so only one warning is logged per run however often
   * syncing fails.
   */
  private static boolean warningLogged;

  private SableClientShieldSync() {
  }

  public static void sync(float partialTick) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level == null || !ModList.get().isLoaded("sable")) {
      return;
    }

    try {
      syncSubLevelShields(minecraft.level, partialTick);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
      if (!warningLogged) {
        warningLogged = true;
        ShieldGridMod.LOGGER.warn("Sable client kalkan konumlari okunamadi; hareketli kalkan overlay/preview guncellenemeyebilir.", exception);
      }
    }
  }

  private static void syncSubLevelShields(ClientLevel level, float partialTick) throws ReflectiveOperationException {
    Object container = getContainer(level);
    if (container == null) {
      // With no container every previously synced position is marked inactive; LAST_SYNCED is left
      // as it was, so the same positions are marked again on each later call until a container
      // appears.
      clearPrevious(level, Set.of());
      return;
    }

    Set<BlockPos> current = new HashSet<>();

    Iterable<?> subLevels = asIterable(invoke(getAllSubLevels(container), container));
    for (Object subLevel : subLevels) {
      // The render pose for this partial tick makes transformed positions line up with where the
      // sub-level is drawn this frame.
      Object pose = invoke(getRenderPose(subLevel), subLevel, partialTick);
      Object plot = invoke(getPlot(subLevel), subLevel);
      Iterable<?> actors = asIterable(invoke(getBlockEntityActors(plot), plot));

      for (Object actor : actors) {
        if (actor instanceof KalkanBlockEntity kalkanBlockEntity) {
          syncShield(level, pose, plot, kalkanBlockEntity, current);
        } else if (actor instanceof DirectionalShieldControllerBlockEntity directionalShield) {
          syncDirectionalShield(level, pose, directionalShield, current);
        }
      }
    }

    // Stale positions are cleared against the old set before the new set replaces it, so a
    // position is marked inactive on the first call it goes missing.
    clearPrevious(level, current);
    LAST_SYNCED.put(level, current);
  }

  private static void syncShield(
      ClientLevel level,
      Object pose,
      Object plot,
      KalkanBlockEntity kalkanBlockEntity,
      Set<BlockPos> current
  ) throws ReflectiveOperationException {
    // The immutable copy is what goes into the tracked set and the registry, so later changes to a
    // reused position object cannot alter those keys.
    BlockPos sourcePos = kalkanBlockEntity.getBlockPos().immutable();
    current.add(sourcePos);

    Vec3 localCenter = Vec3.atCenterOf(sourcePos);
    Object transformed = invoke(getTransformPosition(pose), pose, localCenter);
    // If the transform returns something other than a Vec3, the plot-local centre is used
    // unchanged.
    Vec3 center = transformed instanceof Vec3 vec3 ? vec3 : localCenter;
    ShieldShape hullShape = createHullShape(pose, plot, kalkanBlockEntity, kalkanBlockEntity.getShapeMode(), kalkanBlockEntity.getShieldSize());
    // A hull shape supplies its own bounds centre; otherwise the transformed block centre is
    // registered.
    Vec3 registryCenter = hullShape == null ? center : hullShape.bounds().getCenter();
    ShieldRegistry.syncState(
        level,
        sourcePos,
        registryCenter,
        kalkanBlockEntity.getShieldSize(),
        kalkanBlockEntity.isShieldActive(),
        false,
        kalkanBlockEntity,
        hullShape
    );
  }

  private static void syncDirectionalShield(
      ClientLevel level,
      Object pose,
      DirectionalShieldControllerBlockEntity directionalShield,
      Set<BlockPos> current
  ) throws ReflectiveOperationException {
    BlockPos sourcePos = directionalShield.getBlockPos().immutable();
    current.add(sourcePos);

    ShieldShape shape = createDirectionalShape(pose, directionalShield);
    Vec3 center = shape == null
        ? transformPosition(pose, Vec3.atCenterOf(sourcePos))
        : shape.bounds().getCenter();
    ShieldRegistry.syncDirectionalState(
        level,
        sourcePos,
        center,
        directionalShield.getWallWidth(),
        directionalShield.isShieldActive() && shape != null,
        false,
        directionalShield,
        shape
    );
  }

  /**
   * getContainer is called statically with a null target; the class and method are resolved once
   * and then reused.
   */
  private static Object getContainer(ClientLevel level) throws ReflectiveOperationException {
    if (clientContainerClass == null) {
      clientContainerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer");
    }
    if (getContainerMethod == null) {
      getContainerMethod = clientContainerClass.getMethod("getContainer", ClientLevel.class);
    }
    return invoke(getContainerMethod, null, level);
  }

  /**
   * This and the next three lookups cache the method from the runtime class of the first object
   * they see and reuse it for all later objects.
   */
  private static Method getAllSubLevels(Object container) throws NoSuchMethodException {
    if (getAllSubLevelsMethod == null) {
      getAllSubLevelsMethod = container.getClass().getMethod("getAllSubLevels");
    }
    return getAllSubLevelsMethod;
  }

  private static Method getRenderPose(Object subLevel) throws NoSuchMethodException {
    if (renderPoseMethod == null) {
      renderPoseMethod = subLevel.getClass().getMethod("renderPose", float.class);
    }
    return renderPoseMethod;
  }

  private static Method getPlot(Object subLevel) throws NoSuchMethodException {
    if (getPlotMethod == null) {
      getPlotMethod = subLevel.getClass().getMethod("getPlot");
    }
    return getPlotMethod;
  }

  private static Method getBlockEntityActors(Object plot) throws NoSuchMethodException {
    if (getBlockEntityActorsMethod == null) {
      getBlockEntityActorsMethod = plot.getClass().getMethod("getBlockEntityActors");
    }
    return getBlockEntityActorsMethod;
  }

  /**
   * Only HULL mode builds a shape from Sable data; every other mode returns null and the registry
   * uses the plain centre and size.
   */
  private static ShieldShape createHullShape(
      Object pose,
      Object plot,
      KalkanBlockEntity shield,
      ShieldShapeMode shapeMode,
      int shieldSize
  ) throws ReflectiveOperationException {
    if (shapeMode != ShieldShapeMode.HULL) {
      return null;
    }

    return SableHullShapeBuilder.create(pose, plot, shield.getBlockPos(), shieldSize);
  }

  private static ShieldShape createDirectionalShape(
      Object pose,
      DirectionalShieldControllerBlockEntity shield
  ) throws ReflectiveOperationException {
    DirectionalShieldControllerBlockEntity.ProjectorInfo projector = shield.getProjectorInfo();
    // Without a pose or projector info there is no shape, which also keeps the shield registered
    // as inactive.
    if (pose == null || projector == null) {
      return null;
    }

    Vec3 localProjectorCenter = Vec3.atCenterOf(projector.pos());
    Vec3 worldProjectorCenter = transformPosition(pose, localProjectorCenter);
    // The facing normal and both wall axes are carried through the pose as vectors from the
    // projector centre, so a rotated sub-level tilts the wall with it.
    Vec3 normal = transformVector(pose, localProjectorCenter, Vec3.atLowerCornerOf(projector.direction().getNormal()));
    Vec3 widthAxis = transformVector(pose, localProjectorCenter, localWidthAxis(projector.direction()));
    Vec3 heightAxis = transformVector(pose, localProjectorCenter, localHeightAxis(projector.direction()));
    // The wall sits WALL_OFFSET blocks out from the projector centre along the transformed facing normal.
    Vec3 center = worldProjectorCenter.add(normalizedOr(normal, Vec3.atLowerCornerOf(projector.direction().getNormal())).scale(DirectionalShieldControllerBlockEntity.WALL_OFFSET));

    return new OrientedDirectionalShieldShape(
        center,
        normal,
        widthAxis,
        heightAxis,
        shield.getWallWidth(),
        shield.getWallHeight()
    );
  }

  /**
   * A null pose leaves positions in plot-local coordinates.
   */
  private static Vec3 transformPosition(Object pose, Vec3 localPosition) throws ReflectiveOperationException {
    if (pose == null) {
      return localPosition;
    }

    Object transformed = invoke(getTransformPosition(pose), pose, localPosition);
    return transformed instanceof Vec3 vec3 ? vec3 : localPosition;
  }

  // Transforms a direction by mapping both ends of it from the given origin; falls back to the local vector if it collapses
  private static Vec3 transformVector(Object pose, Vec3 localOrigin, Vec3 localVector) throws ReflectiveOperationException {
    // Both ends move by the same translation, which cancels in the subtraction; e.g. a pose that
    // only shifts by (5, 0, 0) maps (1, 0, 0) from any origin back to (1, 0, 0).
    Vec3 transformedOrigin = transformPosition(pose, localOrigin);
    Vec3 transformedEnd = transformPosition(pose, localOrigin.add(localVector));
    Vec3 transformedVector = transformedEnd.subtract(transformedOrigin);
    return transformedVector.lengthSqr() <= 0.000001D ? localVector : transformedVector;
  }

  /**
   * A squared length at or below 0.000001, i.e. a length of at most 0.001, counts as collapsed and
   * uses the normalized fallback instead.
   */
  private static Vec3 normalizedOr(Vec3 value, Vec3 fallback) {
    if (value.lengthSqr() <= 0.000001D) {
      return fallback.normalize();
    }
    return value.normalize();
  }

  /**
   * Facing along X gives a width along Z; facing along Y or Z gives a width along X, e.g. a
   * north-facing projector spans X.
   */
  private static Vec3 localWidthAxis(Direction direction) {
    return switch (direction.getAxis()) {
      case X -> new Vec3(0.0D, 0.0D, 1.0D);
      default -> new Vec3(1.0D, 0.0D, 0.0D);
    };
  }

  /**
   * Facing along Y gives a height along Z; facing along X or Z gives a height along Y, so floor
   * and ceiling walls lie flat.
   */
  private static Vec3 localHeightAxis(Direction direction) {
    return switch (direction.getAxis()) {
      case Y -> new Vec3(0.0D, 0.0D, 1.0D);
      default -> new Vec3(0.0D, 1.0D, 0.0D);
    };
  }

  /**
   * Re-resolved whenever the cached method's declaring class is not exactly the pose's runtime
   * class, so pose objects of different classes each get a matching method.
   */
  private static Method getTransformPosition(Object pose) throws NoSuchMethodException {
    if (transformPositionMethod == null || transformPositionMethod.getDeclaringClass() != pose.getClass()) {
      transformPositionMethod = pose.getClass().getMethod("transformPosition", Vec3.class);
    }
    return transformPositionMethod;
  }

  /**
   * Unwraps InvocationTargetException so the real runtime exception or error reaches the catch in
   * sync; any other checked cause is rethrown still wrapped.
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

  /**
   * Null or any non-Iterable result becomes an empty set, so the caller's loop simply does
   * nothing.
   */
  private static Iterable<?> asIterable(Object value) {
    if (value instanceof Iterable<?> iterable) {
      return iterable;
    }
    return Set.of();
  }

  /**
   * With no earlier record for this level there is nothing to clear, which is the case on the
   * first successful sync.
   */
  private static void clearPrevious(ClientLevel level, Set<BlockPos> current) {
    Set<BlockPos> previous = LAST_SYNCED.get(level);
    if (previous == null) {
      return;
    }

    for (BlockPos sourcePos : previous) {
      if (!current.contains(sourcePos)) {
        ShieldRegistry.markInactive(level, sourcePos);
      }
    }
  }
}
