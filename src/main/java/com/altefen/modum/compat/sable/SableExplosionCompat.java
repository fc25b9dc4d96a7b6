/*
 * Lists every world position an explosion-affected block's center may correspond to when Sable
 * sub-levels are present. The list always starts with the block's own center. If Sable is loaded,
 * each sub-level whose plot contains that center also adds the center transformed by its logical
 * pose. All Sable types are reached by reflection, with methods cached in static fields. A
 * reflective or linkage failure stops the scan, logs one warning and returns the centers gathered
 * so far.
 */
package com.altefen.modum.compat.sable;

import com.altefen.modum.ShieldGridMod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class SableExplosionCompat {
    private static Class<?> subLevelContainerHolderClass;
    private static Method getPlotContainerMethod;
    private static Method getAllSubLevelsMethod;
    private static Method getPlotMethod;
    private static Method plotContainsMethod;
    private static Method logicalPoseMethod;
    private static Method transformPositionMethod;
    private static boolean warningLogged;

    private SableExplosionCompat() {
    }

    public static List<Vec3> possibleWorldCenters(Level level, BlockPos blockPos) {
        Vec3 blockCenter = Vec3.atCenterOf(blockPos);
        // When Sable is not loaded, no Sable class is touched and the raw center alone is
        // returned.
        if (!ModList.get().isLoaded("sable")) {
            return List.of(blockCenter);
        }

        List<Vec3> centers = new ArrayList<>();
        centers.add(blockCenter);
        try {
            Object container = getContainer(level);
            if (container == null) {
                // A level that is not a sub-level container holder has no sub-levels to check.
                return centers;
            }

            Object subLevels = invoke(getAllSubLevels(container), container);
            if (!(subLevels instanceof Iterable<?> iterable)) {
                return centers;
            }

            for (Object subLevel : iterable) {
                Object plot = invoke(getPlot(subLevel), subLevel);
                // Plot containment is tested with the raw block center; only matching sub-levels
                // add a transformed position.
                if (!contains(plot, blockCenter)) {
                    continue;
                }

                Object pose = invoke(getLogicalPose(subLevel), subLevel);
                Object transformed = invoke(getTransformPosition(pose), pose, blockCenter);
                // A non-Vec3 result is skipped rather than treated as a failure.
                if (transformed instanceof Vec3 worldCenter) {
                    centers.add(worldCenter);
                }
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logWarning(exception);
        }
        return centers;
    }

    /**
     * The class is resolved once by name; if it is absent, ClassNotFoundException propagates to
     * the caller's catch.
     */
    private static Object getContainer(Level level) throws ReflectiveOperationException {
        if (subLevelContainerHolderClass == null) {
            subLevelContainerHolderClass = Class.forName("dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder");
        }
        if (!subLevelContainerHolderClass.isInstance(level)) {
            return null;
        }

        if (getPlotContainerMethod == null) {
            getPlotContainerMethod = subLevelContainerHolderClass.getMethod("sable$getPlotContainer");
        }
        return invoke(getPlotContainerMethod, level);
    }

    private static Method getAllSubLevels(Object container) throws NoSuchMethodException {
        // The handle is reused only when its declaring class equals the receiver's class exactly;
        // otherwise it is resolved again.
        if (getAllSubLevelsMethod == null || getAllSubLevelsMethod.getDeclaringClass() != container.getClass()) {
            getAllSubLevelsMethod = findMethod(container.getClass(), "getAllSubLevels");
        }
        return getAllSubLevelsMethod;
    }

    private static Method getPlot(Object subLevel) throws NoSuchMethodException {
        if (getPlotMethod == null || getPlotMethod.getDeclaringClass() != subLevel.getClass()) {
            getPlotMethod = findMethod(subLevel.getClass(), "getPlot");
        }
        return getPlotMethod;
    }

    private static boolean contains(Object plot, Vec3 position) throws ReflectiveOperationException {
        if (plotContainsMethod == null || plotContainsMethod.getDeclaringClass() != plot.getClass()) {
            plotContainsMethod = findMethod(plot.getClass(), "contains", Vec3.class);
        }
        Object result = invoke(plotContainsMethod, plot, position);
        return result instanceof Boolean value && value;
    }

    private static Method getLogicalPose(Object subLevel) throws NoSuchMethodException {
        // Unlike the exact-class checks above, the pose and transform caches accept any receiver
        // that is an instance of the declaring class, so inherited or interface methods stay
        // cached.
        if (logicalPoseMethod == null || !logicalPoseMethod.getDeclaringClass().isInstance(subLevel)) {
            logicalPoseMethod = findMethod(subLevel.getClass(), "logicalPose");
        }
        return logicalPoseMethod;
    }

    private static Method getTransformPosition(Object pose) throws NoSuchMethodException {
        if (transformPositionMethod == null || !transformPositionMethod.getDeclaringClass().isInstance(pose)) {
            transformPositionMethod = findMethod(pose.getClass(), "transformPosition", Vec3.class);
        }
        return transformPositionMethod;
    }

    /**
     * Walks the class and then its superclasses. At each level it tries a declared method first,
     * then that level's interfaces depth first, and throws NoSuchMethodException naming type#name
     * if nothing matches.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                Method interfaceMethod = findInterfaceMethod(current, name, parameterTypes);
                if (interfaceMethod != null) {
                    return interfaceMethod;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    private static Method findInterfaceMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        for (Class<?> interfaceClass : type.getInterfaces()) {
            try {
                return interfaceClass.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                Method nested = findInterfaceMethod(interfaceClass, name, parameterTypes);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Unwraps InvocationTargetException so a reflective, runtime or Error cause is rethrown
     * directly. A runtime cause therefore propagates out of possibleWorldCenters, whose catch
     * covers only reflective and linkage failures. Any other checked cause stays wrapped.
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

    private static void logWarning(Throwable exception) {
        // Logged at most once while the class is loaded, whatever failure triggers it.
        if (!warningLogged) {
            warningLogged = true;
            ShieldGridMod.LOGGER.warn("Sable patlama blok konumlari dunya koordinatina cevrilemedi; fizik obje patlama korumasi eksik kalabilir.", exception);
        }
    }
}
