// Stand-in for Sable companion's Pose3dc: a read-only rigid pose mapping a sub-level's own coordinates to world coordinates.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    /** World position of the rotation point. */
    Vector3dc position();

    Quaterniondc orientation();

    /** The point in the sub-level's own coordinates that maps to position(). */
    Vector3dc rotationPoint();

    /** Local to world, in place. */
    default Vector3d transformPosition(Vector3d point) {
        return orientation().transform(point.sub(rotationPoint())).add(position());
    }

    /** World to local, in place. */
    default Vector3d transformPositionInverse(Vector3d point) {
        return orientation().transformInverse(point.sub(position())).add(rotationPoint());
    }

    default Vector3d transformNormalInverse(Vector3d normal) {
        return orientation().transformInverse(normal);
    }
}
