// Stand-in for Sable's pose: maps plot (local) positions to world positions by a rotation about a point plus a translation.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class Pose3d {
    private final Vec3 position;
    private final Quaterniond orientation;
    private final Vec3 rotationPoint;

    // world = position + orientation * (local - rotationPoint)
    public Pose3d(Vec3 position, Quaterniondc orientation, Vec3 rotationPoint) {
        this.position = position;
        this.orientation = new Quaterniond(orientation).normalize();
        this.rotationPoint = rotationPoint;
    }

    public static Pose3d identity() {
        return new Pose3d(Vec3.ZERO, new Quaterniond(), Vec3.ZERO);
    }

    public Vec3 transformPosition(Vec3 local) {
        return rotate(orientation, local.subtract(rotationPoint)).add(position);
    }

    public Vec3 transformPositionInverse(Vec3 world) {
        return rotate(new Quaterniond(orientation).conjugate(), world.subtract(position)).add(rotationPoint);
    }

    public Vec3 transformNormal(Vec3 normal) {
        return rotate(orientation, normal);
    }

    public Pose3d lerp(Pose3d to, double t) {
        return new Pose3d(position.lerp(to.position, t), new Quaterniond(orientation).slerp(to.orientation, t),
                rotationPoint.lerp(to.rotationPoint, t));
    }

    private static Vec3 rotate(Quaterniondc q, Vec3 v) {
        Vector3d out = q.transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(out.x, out.y, out.z);
    }
}
