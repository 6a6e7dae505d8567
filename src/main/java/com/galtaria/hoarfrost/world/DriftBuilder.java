package com.galtaria.hoarfrost.world;

import com.galtaria.hoarfrost.compat.Climate;
import com.galtaria.hoarfrost.sim.CoverSurvey;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The drift walker: {@link #grow} thickens a lee column by one snow layer;
 * nothing is thinned. Snow builds where it can land, in proportion to its lee
 * exposure, and a snow layer is never placed over air.
 */
public final class DriftBuilder {
    /** How far upwind the lee survey looks. */
    private static final int LEE_REACH = 10;

    private DriftBuilder() {
    }

    /**
     * The lee strength at {@code (x, z)}: how strongly some face upwind shelters
     * the column, within {@link #LEE_REACH} blocks (via
     * {@link CoverSurvey#leeStrength}). Samples both heightmaps: the solid
     * surface without leaves and the motion-blocking one, weighting the
     * difference between them at 0.55.
     */
    public static float lee(ServerLevel level, int x, int z, float dirX, float dirZ) {
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        float lee = 0.0f;
        for (int d = 1; d <= LEE_REACH; d++) {
            // The +0.5 samples from the block centre, and subtracting the direction steps upwind
            // one block per d.
            int wx = Mth.floor(x + 0.5f - dirX * d);
            int wz = Mth.floor(z + 0.5f - dirZ * d);
            int solid = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
            int motion = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz);
            // what stands upwind at this column, counting leaves and the like partially
            float surface = solid + (motion - solid) * 0.55f;
            // A solid top at 64 with leaves up to 66 gives a surface of 65.1. Over ground 63 that
            // is a wall of 2.1.
            float wall = surface - ground;
            // Rises of 0.4 or less shelter nothing. Only the strongest face counts, not a sum.
            if (wall > 0.4f) {
                lee = Math.max(lee, CoverSurvey.leeStrength(wall, d));
            }
        }
        return lee;
    }

    /** How many layers a standing profile earns from the live lee. */
    public static int targetLayers(ServerLevel level, int x, int z, float dirX, float dirZ, int maxLayers) {
        float lee = lee(level, x, z, dirX, dirZ);
        // With maxLayers 8, lee 0.15 or less earns 0, lee 0.525 earns 4, and lee 0.9 or more earns
        // all 8.
        return Mth.clamp(Math.round((lee - 0.15f) / 0.75f * maxLayers),
                0, maxLayers);
    }

    /**
     * One growth step: a lee column that has earned another layer thickens by
     * one — a bare column starts a fresh snow layer, an existing layer climbs.
     * Leaf-topped columns and foreign cover are untouched. Returns whether a
     * block changed.
     *
     * @param anyClimate when true, the climate check at the column is skipped.
     */
    public static boolean grow(ServerLevel level, int x, int z, float dirX, float dirZ, int maxLayers,
            boolean anyClimate) {
        BlockPos.MutableBlockPos top = new BlockPos.MutableBlockPos(x,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        // An unloaded column is neither read nor written.
        if (!level.isLoaded(top))
            return false;

        BlockState head = level.getBlockState(top);
        int layers = 0;
        // The height may land on a snow layer or just above one, so both cases are checked.
        if (head.getBlock() instanceof SnowLayerBlock) {
            layers = head.getValue(SnowLayerBlock.LAYERS);
        } else {
            BlockState below = level.getBlockState(top.below());
            if (below.getBlock() instanceof SnowLayerBlock) {
                layers = below.getValue(SnowLayerBlock.LAYERS);
                // Point at the existing layer so it is replaced rather than stacked over.
                top.move(0, -1, 0);
            } else if (below.is(BlockTags.LEAVES) || !head.isAir()) {
                return false; // no snow on foliage or foreign cover
            }
        }

        // Eight layers is the most a snow block holds, and roofed columns never grow.
        if (layers >= 8 || !level.canSeeSky(top))
            return false;
        // unless any climate is allowed, only where it actually snows
        if (!anyClimate && !Climate.snowsAt(level, top))
            return false;

        // estimate last: the cheaper checks above run first
        if (layers >= targetLayers(level, x, z, dirX, dirZ, maxLayers))
            return false;

        BlockState next = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers + 1);
        // Only a fresh layer needs the survival check, since a climbing layer replaces one already
        // standing.
        if (layers == 0 && !next.canSurvive(level, top))
            return false; // a fresh layer must be able to stand where it is placed
        level.setBlockAndUpdate(top, next);
        return true;
    }
}
