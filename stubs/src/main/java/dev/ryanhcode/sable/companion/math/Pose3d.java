// Stand-in for Sable companion's Pose3d: a mutable rigid pose.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    public final Vector3d position = new Vector3d();
    public final Quaterniond orientation = new Quaterniond();
    public final Vector3d rotationPoint = new Vector3d();

    public Pose3d() {
    }

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint) {
        this.position.set(position);
        this.orientation.set(orientation);
        this.rotationPoint.set(rotationPoint);
    }

    public Vector3dc position() {
        return position;
    }

    public Quaterniondc orientation() {
        return orientation;
    }

    public Vector3dc rotationPoint() {
        return rotationPoint;
    }
}
