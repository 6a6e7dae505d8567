// Stand-in for Sable companion's SubLevelAccess: one sub-level (a moving piece of world stored in the same level).
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import java.util.UUID;

public interface SubLevelAccess {
    UUID getUniqueId();

    /** World-space bounds. */
    BoundingBox3dc boundingBox();

    /** The pose for game logic (local to world). */
    Pose3dc logicalPose();
}
