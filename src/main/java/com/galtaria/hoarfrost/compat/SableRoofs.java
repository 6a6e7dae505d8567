/*
 * Finds, for each block column in a requested area, the highest surface of any Sable sub-level
 * above it, and answers whether a world point lies in a solid sub-level block. survey() queries
 * every sub-level intersecting the area and reuses or rebuilds each one's Footprint of per-column
 * roofs. It merges these into the caller's map, keeping the highest top per column. solid() walks
 * only the footprints kept by the last survey, so it relies on survey() having run for the same
 * level. The mutable pos, point and up cursors are shared and overwritten by every trace, top and
 * solid call.
 */
package com.galtaria.hoarfrost.compat;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Roofs on Sable sub-levels, found through {@link SableCompanion}.
 *
 * Each sub-level's roofs are traced once and reused while its pose and footprint stay the same,
 * and traced again every {@link #RETRACE} ticks regardless.
 */
final class SableRoofs implements SubLevelRoofs.Survey {

    /** Re-trace a sub-level this often even if it looks still. */
    private static final int RETRACE = 20;
    /**
     * The largest change in any pose component that still counts as unmoved.
     */
    private static final double STILL = 1e-4;

    /** One sub-level, as it was when it was traced. */
    private static final class Footprint {
        /**
         * Parallel lists: keys.get(i) is the packed column for roofs.get(i); columns where the
         * trace met nothing have no entry.
         */
        final LongArrayList keys = new LongArrayList();
        final List<SubLevelRoofs.Roof> roofs = new ArrayList<>();
        /** The pose it was traced at, copied out of the {@link Pose3dc}. */
        final double x, y, z;
        final double qx, qy, qz, qw;
        /**
         * The clipped column range that was traced; a different range forces a retrace.
         */
        final int fromX, fromZ, toX, toZ;
        /**
         * The survey count at trace time, compared with ticks to measure the RETRACE age.
         */
        final int traced;
        /** The sub-level as last seen, for {@link #solid}. */
        SubLevelAccess sub;

        Footprint(Pose3dc pose, int fromX, int fromZ, int toX, int toZ, int traced) {
            Vector3dc position = pose.position();
            Quaterniondc orientation = pose.orientation();
            this.x = position.x();
            this.y = position.y();
            this.z = position.z();
            this.qx = orientation.x();
            this.qy = orientation.y();
            this.qz = orientation.z();
            this.qw = orientation.w();
            this.fromX = fromX;
            this.fromZ = fromZ;
            this.toX = toX;
            this.toZ = toZ;
            this.traced = traced;
        }

        boolean still(Pose3dc pose, int fromX, int fromZ, int toX, int toZ) {
            Vector3dc position = pose.position();
            Quaterniondc orientation = pose.orientation();
            // Unchanged means the same clipped range, with every position and quaternion component
            // within STILL of the traced pose.
            return fromX == this.fromX && fromZ == this.fromZ && toX == this.toX && toZ == this.toZ
                    && Math.abs(position.x() - x) < STILL
                    && Math.abs(position.y() - y) < STILL
                    && Math.abs(position.z() - z) < STILL
                    && Math.abs(orientation.x() - qx) < STILL
                    && Math.abs(orientation.y() - qy) < STILL
                    && Math.abs(orientation.z() - qz) < STILL
                    && Math.abs(orientation.w() - qw) < STILL;
        }
    }

    /**
     * Keyed by sub-level id; entries for sub-levels not met in the latest survey are dropped at
     * its end.
     */
    private final Map<UUID, Footprint> footprints = new HashMap<>();
    private final Set<UUID> seen = new HashSet<>();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final Vector3d point = new Vector3d();
    private final Vector3d up = new Vector3d();

    private Level level;
    private int ticks;

    private SableRoofs() {
    }

    /** Call only with Sable present: this class names it. */
    static SubLevelRoofs.Survey create() {
        return new SableRoofs();
    }

    @Override
    public void survey(Level level, int minX, int minZ, int maxX, int maxZ,
                       Long2ObjectMap<SubLevelRoofs.Roof> columns) {
        // Compared by reference: switching level discards all footprints, since their coordinates
        // belong to the old level.
        if (this.level != level) {
            this.level = level;
            this.footprints.clear();
        }
        // ticks counts survey calls, not game ticks, so RETRACE means 20 surveys.
        ticks++;

        // The max edges get +1 because minX..maxX are inclusive block columns; the box spans the
        // full build height, so a sub-level at any height is found.
        BoundingBox3d area = new BoundingBox3d(minX, level.getMinBuildHeight(), minZ,
                maxX + 1, level.getMaxBuildHeight(), maxZ + 1);
        seen.clear();

        for (SubLevelAccess sub : SableCompanion.INSTANCE.getAllIntersecting(level, area)) {
            UUID id = sub.getUniqueId();
            seen.add(id);

            // Only the columns the sub-level's bounds overlap within the area.
            BoundingBox3dc box = sub.boundingBox();
            int fromX = Math.max(minX, Mth.floor(box.minX()));
            int fromZ = Math.max(minZ, Mth.floor(box.minZ()));
            // Subtracting 1 after ceil turns the exclusive bound into the last covered column: a
            // maxX of 10.0 gives 9, and 10.2 gives 10.
            int toX = Math.min(maxX, Mth.ceil(box.maxX()) - 1);
            int toZ = Math.min(maxZ, Mth.ceil(box.maxZ()) - 1);

            Footprint footprint = footprints.get(id);
            // Retrace when the sub-level is new, has moved, has changed its clipped range, or has
            // a footprint RETRACE or more surveys old.
            if (footprint == null || !footprint.still(sub.logicalPose(), fromX, fromZ, toX, toZ)
                    || ticks - footprint.traced >= RETRACE) {
                footprint = trace(level, sub, fromX, fromZ, toX, toZ);
                footprints.put(id, footprint);
            }
            // Refreshed on every survey even when the footprint is reused, so solid() uses the
            // latest access object.
            footprint.sub = sub;

            // Keep the highest roof in each column.
            for (int i = 0; i < footprint.keys.size(); i++) {
                long key = footprint.keys.getLong(i);
                SubLevelRoofs.Roof roof = footprint.roofs.get(i);
                SubLevelRoofs.Roof seenBefore = columns.get(key);
                // On a tie the roof already in the map stays; the map may already hold roofs from
                // before this call.
                if (seenBefore == null || roof.top() > seenBefore.top()) {
                    columns.put(key, roof);
                }
            }
        }
        // Sub-levels no longer intersecting the area lose their footprint, so solid() ignores
        // them.
        footprints.keySet().retainAll(seen);
    }

    @Override
    public boolean solid(Level level, double x, double y, double z) {
        // True if a block that blocks motion lies at this point in any known sub-level.
        for (Footprint footprint : footprints.values()) {
            SubLevelAccess sub = footprint.sub;
            // The world-space bounding box rejects a point before the pose transform is done.
            if (sub == null || !sub.boundingBox().contains(x, y, z)) {
                continue;
            }
            // The inverse pose takes the world point into the sub-level's own coordinates, and the
            // block is read from the same Level at that position.
            sub.logicalPose().transformPositionInverse(point.set(x, y, z));
            pos.set(point.x, point.y, point.z);
            if (level.getBlockState(pos).blocksMotion()) {
                return true;
            }
        }
        return false;
    }

    /** Find the roof a falling flake would meet, for every column the sub-level covers. */
    private Footprint trace(Level level, SubLevelAccess sub,
                            int fromX, int fromZ, int toX, int toZ) {
        BoundingBox3dc box = sub.boundingBox();
        Pose3dc pose = sub.logicalPose();
        Footprint footprint = new Footprint(pose, fromX, fromZ, toX, toZ, ticks);
        // up becomes world up expressed in the sub-level's frame, so subtracting it steps straight
        // down in world space even when the sub-level is rotated.
        pose.transformNormalInverse(up.set(0, 1, 0));

        // One step per block of the bounds' height, plus one; a height of 4.3 gives 6 steps.
        int steps = Mth.ceil(box.maxY() - box.minY()) + 1;
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                /* Start at the top of the bounds, then step down: the first solid block or fluid
                 * met is what the snow would land on. */
                pose.transformPositionInverse(point.set(x + 0.5, box.maxY(), z + 0.5));
                // point moves before the first read, so sampling starts one block below the top of
                // the bounds.
                for (int s = 0; s < steps; s++) {
                    point.sub(up);
                    pos.set(point.x, point.y, point.z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.blocksMotion() && state.getFluidState().isEmpty()) {
                        continue;
                    }
                    // x goes in the high 32 bits and z in the low 32; the mask stops a negative z
                    // from sign-extending over x, so x 1 and z -1 pack to 0x00000001FFFFFFFF.
                    footprint.keys.add(((long) x << 32) | (z & 0xffffffffL));
                    // top() reads pos, which still holds the hit block, and it overwrites point;
                    // the loop breaks right after, so the column's walk is already over.
                    footprint.roofs.add(new SubLevelRoofs.Roof((float) top(level, pose, state), state));
                    break;
                }
            }
        }
        return footprint;
    }

    /** Where the top of what we met lies, in the level's own coordinates. */
    private double top(Level level, Pose3dc pose, BlockState state) {
        FluidState fluid = state.getFluidState();
        // Solid blocks use the top of their collision shape, and fluids use their fluid height at
        // pos.
        double height = fluid.isEmpty()
                ? state.getCollisionShape(level, pos).max(Direction.Axis.Y)
                : fluid.getHeight(level, pos);
        // Written as a negated comparison, so zero, negative and NaN heights all fall back to a
        // full block.
        if (!(height > 0.0)) {
            height = 1.0;
        }
        // The top centre of the block is transformed back to world space, and only its y is kept.
        return pose.transformPosition(point.set(pos.getX() + 0.5, pos.getY() + height, pos.getZ() + 0.5)).y;
    }
}
