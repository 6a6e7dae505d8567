/*
 * Reads the land under a cover chunk once, before it is seeded: for each column the surface on top
 * and a second one under an overhang, what each surface is (leaves, the cap of a narrow block), its
 * climate and light, and how much snow it gathers in still air and in wind from each of eight
 * directions. Heights come from the heightmaps of a padded square around the chunk, so the lee of
 * what stands in the neighbouring chunks counts too; block reads are kept to the columns' own
 * surfaces and the short scan down under them.
 */
package com.galtaria.hoarfrost.sim;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Fills a cover chunk's surfaces and deposition from the world. */
public final class CoverSurvey {
    /** How far upwind the lee is looked for, as in DriftBuilder; also the padding of the height grid. */
    private static final int REACH = 10;
    private static final int SIZE = 16 + 2 * REACH;
    /** Deepest overhang scanned through, and tallest gap under it, when looking for an UNDER surface. */
    private static final int ROOF = 8, GAP = 24;
    /** How far to the side an UNDER surface looks for open sky. */
    private static final int OPENING = 4;
    /** Extra deposition in wind for a full lee. */
    private static final float LEE_GAIN = 2.6f;
    /** Deposition on leaf crowns in still air, as FarSnow lays it. */
    private static final float CROWN = 0.7f;

    private static final float[] DIR_X = new float[CoverChunk.DIRECTIONS], DIR_Z = new float[CoverChunk.DIRECTIONS];
    private static final int[] STEP_X = {1, 1, 0, -1, -1, -1, 0, 1}, STEP_Z = {0, 1, 1, 1, 0, -1, -1, -1};

    static {
        // Octant o is the wind blowing toward the angle o * 45 degrees, as CoverChunk.deposition
        // reads it from atan2(windDirZ, windDirX); STEP_X/Z are the same directions in whole blocks.
        for (int o = 0; o < CoverChunk.DIRECTIONS; o++) {
            DIR_X[o] = Mth.cos(o * Mth.TWO_PI / CoverChunk.DIRECTIONS);
            DIR_Z[o] = Mth.sin(o * Mth.TWO_PI / CoverChunk.DIRECTIONS);
        }
    }

    /** Solid ground (no leaves) and what stands there (leaves counted at 0.55, as in DriftBuilder), padded. */
    private final float[] ground = new float[SIZE * SIZE], stand = new float[SIZE * SIZE];
    /** First free block above the motion-blocking top, padded. */
    private final int[] motion = new int[SIZE * SIZE];
    private final float[] reach = new float[CoverChunk.DIRECTIONS];
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    /**
     * How strongly a face {@code wall} blocks high, {@code distance} blocks upwind, shelters a
     * column: 0 to 1, rising with the height and falling off linearly over a span of about five
     * times the height. A wall of 2 one block away gives 0.74, of 3 two blocks away 0.81; a bump
     * of 0.5 shelters nothing beyond 5 blocks.
     */
    public static float leeStrength(float wall, int distance) {
        if (wall <= 0) return 0;
        float height = 1 - (float) Math.exp(-wall / 1.5f);
        float span = 1.5f + 5 * Math.min(wall, 4f);
        float fall = 1 - (Math.max(distance, 1) - 1) / span;
        return fall <= 0 ? 0 : Math.clamp(height * fall, 0f, 1f);
    }

    public void survey(Level level, CoverChunk chunk, BiPredicate<Level, BlockPos> cold) {
        int x0 = chunk.x * 16 - REACH, z0 = chunk.z * 16 - REACH;
        for (int gz = 0; gz < SIZE; gz++) {
            for (int gx = 0; gx < SIZE; gx++) {
                int g = gz * SIZE + gx;
                int solid = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x0 + gx, z0 + gz);
                motion[g] = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x0 + gx, z0 + gz);
                ground[g] = solid;
                stand[g] = solid + (motion[g] - solid) * 0.55f;
            }
        }
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int column = CoverChunk.index(lx, lz);
                int g = (lz + REACH) * SIZE + lx + REACH;
                int x = chunk.x * 16 + lx, z = chunk.z * 16 + lz;
                int topY = top(level, chunk, CoverChunk.TOP * CoverChunk.COLUMNS + column, x, motion[g] - 1, z);
                if (topY != Integer.MIN_VALUE) openGround(chunk, column, g);
                int e = CoverChunk.UNDER * CoverChunk.COLUMNS + column;
                clear(chunk, e);
                if (topY != Integer.MIN_VALUE) under(level, chunk, e, x, topY, z, x0, z0);
                for (int s = 0; s < CoverChunk.SURFACES; s++) {
                    int entry = s * CoverChunk.COLUMNS + column;
                    if (Float.isNaN(chunk.base[entry])) continue;
                    // Climate and light are read where the surface's top face opens, as
                    // SnowCover.refreshClimate does.
                    pos.set(x, Mth.floor(chunk.base[entry] + 0.02f), z);
                    chunk.setCold(entry, cold.test(level, pos));
                    chunk.setLight(entry, level.getBrightness(LightLayer.BLOCK, pos));
                }
            }
        }
        chunk.surveyed = true;
        chunk.carryOver();
        chunk.touched();
    }

    private static void clear(CoverChunk chunk, int e) {
        chunk.base[e] = Float.NaN;
        chunk.flags[e] = 0;
        chunk.calm[e] = 0;
        for (int k = 0; k < 4; k++) chunk.capBox[e * 4 + k] = 0;
        for (int o = 0; o < CoverChunk.DIRECTIONS; o++) chunk.windy[e * CoverChunk.DIRECTIONS + o] = 0;
    }

    /**
     * Sets the base and kind of the surface on the block at {@code y} (a snow layer above it takes
     * its place, as in FarSnow) and returns the surface block's y, or MIN_VALUE where snow can't
     * rest.
     */
    private int top(Level level, CoverChunk chunk, int e, int x, int y, int z) {
        clear(chunk, e);
        if (y < level.getMinBuildHeight()) return Integer.MIN_VALUE;
        pos.set(x, y + 1, z);
        if (level.getBlockState(pos).getBlock() instanceof SnowLayerBlock) y++;
        return surface(level, chunk, e, x, y, z) ? y : Integer.MIN_VALUE;
    }

    /** Base, LEAVES and CAP of a surface on the block at y; false where nothing holds snow. */
    private boolean surface(Level level, CoverChunk chunk, int e, int x, int y, int z) {
        pos.set(x, y, z);
        BlockState state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty()) return false;
        VoxelShape shape = state.getShape(level, pos);
        if (shape.isEmpty()) return false;
        // Shapes taller than a block (fences, walls) are capped at its top.
        chunk.base[e] = y + (float) Math.min(1.0, shape.max(Direction.Axis.Y));
        if (state.is(BlockTags.LEAVES)) {
            chunk.flags[e] |= CoverChunk.LEAVES;
            return true;
        }
        // The top face: the boxes reaching the shape's top, so a wall's low sides don't widen its post.
        double high = shape.max(Direction.Axis.Y) - 0.01;
        float bx0 = 1, bx1 = 0, bz0 = 1, bz1 = 0;
        for (AABB box : shape.toAabbs()) {
            if (box.maxY < high) continue;
            bx0 = Math.min(bx0, (float) box.minX);
            bx1 = Math.max(bx1, (float) box.maxX);
            bz0 = Math.min(bz0, (float) box.minZ);
            bz1 = Math.max(bz1, (float) box.maxZ);
        }
        // Narrower than the column by more than a sixteenth along either axis: a post, a wall, a pane.
        if (bx1 - bx0 < 0.94f || bz1 - bz0 < 0.94f) {
            chunk.flags[e] |= CoverChunk.CAP;
            chunk.capBox[e * 4] = (byte) Math.round(Math.clamp(bx0, 0f, 1f) * 16);
            chunk.capBox[e * 4 + 1] = (byte) Math.round(Math.clamp(bx1, 0f, 1f) * 16);
            chunk.capBox[e * 4 + 2] = (byte) Math.round(Math.clamp(bz0, 0f, 1f) * 16);
            chunk.capBox[e * 4 + 3] = (byte) Math.round(Math.clamp(bz1, 0f, 1f) * 16);
        }
        return true;
    }

    /** Still-air and wind deposition of a TOP surface, from the height grid around it. */
    private void openGround(CoverChunk chunk, int column, int g) {
        int e = CoverChunk.TOP * CoverChunk.COLUMNS + column;
        byte kind = chunk.flags[e];
        float own = motion[g];
        // Hollow (positive) or ridge (negative): mean solid ground within two blocks against this
        // column's own.
        float sum = 0;
        for (int dz = -2; dz <= 2; dz++)
            for (int dx = -2; dx <= 2; dx++) if (dx != 0 || dz != 0) sum += ground[g + dz * SIZE + dx];
        float relief = Math.clamp(sum / 24 - ground[g], -2f, 2f);
        float calm;
        if ((kind & CoverChunk.LEAVES) != 0) calm = CROWN;
        else if ((kind & CoverChunk.CAP) != 0) calm = 0.85f;
        else calm = Math.clamp(1 + 0.35f * relief, 0.45f, 1.8f);
        chunk.calm[e] = calm;
        for (int o = 0; o < CoverChunk.DIRECTIONS; o++) {
            float lee = 0, upwind = 0, ahead = 0;
            for (int d = 1; d <= REACH; d++) {
                float wall = stand[cell(g, o, -d)] - own;
                // Rises of 0.4 or less shelter nothing, as in DriftBuilder.
                if (wall > 0.4f) lee = Math.max(lee, leeStrength(wall, d));
                if (d <= 2) {
                    upwind += motion[cell(g, o, -d)] * 0.5f;
                    ahead = Math.max(ahead, stand[cell(g, o, d)] - own);
                }
            }
            // Standing above the tops upwind is a windward slope or crest and is scoured; a face
            // just downwind makes this the exposed windward side of it.
            float scour = Math.clamp((own - upwind) * 0.3f, 0f, 0.5f)
                    + (ahead > 0.4f ? 0.15f * Math.min(1f, ahead / 2) : 0f);
            float windy;
            if ((kind & CoverChunk.LEAVES) != 0) windy = CROWN * 0.8f * (1 - scour) + lee * LEE_GAIN * 0.4f;
            else if ((kind & CoverChunk.CAP) != 0) windy = 0.6f * (1 - scour) + lee * LEE_GAIN * 0.3f;
            else windy = calm * 0.85f * (1 - scour) + lee * LEE_GAIN;
            chunk.windy[e * CoverChunk.DIRECTIONS + o] = octant(windy);
        }
    }

    /**
     * Looks down under the overhang of the TOP block at {@code topY} for a lower surface, and
     * gives it a little deposition by how open the gap above it is to the sides.
     */
    private void under(Level level, CoverChunk chunk, int e, int x, int topY, int z, int x0, int z0) {
        int y = topY - 1, min = level.getMinBuildHeight();
        int roof = 0;
        while (roof < ROOF && y >= min && holds(level, x, y, z)) {
            y--;
            roof++;
        }
        if (roof >= ROOF || y < min) return;
        int ceiling = y + 1;
        pos.set(x, ceiling, z);
        boolean leafy = level.getBlockState(pos).is(BlockTags.LEAVES);
        int gap = 0;
        while (gap < GAP && y >= min && !holds(level, x, y, z)) {
            y--;
            gap++;
        }
        if (gap >= GAP || y < min || !surface(level, chunk, e, x, y, z)) {
            clear(chunk, e);
            return;
        }
        float base = chunk.base[e];
        // For each side: how near (and how high above the base) the gap meets open sky.
        float open = 0;
        for (int k = 0; k < CoverChunk.DIRECTIONS; k++) {
            reach[k] = 0;
            for (int d = 1; d <= OPENING; d++) {
                int wx = x + STEP_X[k] * d, wz = z + STEP_Z[k] * d;
                int g = (wz - z0) * SIZE + wx - x0;
                float height = ceiling - Math.max(motion[g], base);
                if (height >= 1) {
                    reach[k] = Math.min(1f, height / (1 + d)) * (1 - (d - 1f) / OPENING);
                    break;
                }
                // A block in the way at the base's height closes this side.
                if (holds(level, wx, Mth.floor(base + 0.02f), wz)) break;
            }
            open += reach[k] / CoverChunk.DIRECTIONS;
        }
        // A sealed room under a roof gathers nothing; leaves let some snow sift through.
        if (open <= 0 && !leafy) {
            clear(chunk, e);
            return;
        }
        float calm = 0.05f + 0.35f * open + (leafy ? 0.1f : 0f);
        chunk.calm[e] = calm;
        for (int o = 0; o < CoverChunk.DIRECTIONS; o++) {
            // Wind toward o blows in through the side it comes from, (o + 4) % 8, and a little
            // through the sides beside that.
            int from = (o + 4) % CoverChunk.DIRECTIONS;
            float in = reach[from] + 0.5f * (reach[(from + 1) % 8] + reach[(from + 7) % 8]);
            chunk.windy[e * CoverChunk.DIRECTIONS + o] = octant(calm * 0.6f + 0.45f * in);
        }
    }

    /** Whether a block stops falling snow (has a collision shape, or is a snow layer). */
    private boolean holds(Level level, int x, int y, int z) {
        pos.set(x, y, z);
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof SnowLayerBlock || !state.getCollisionShape(level, pos).isEmpty();
    }

    /** Grid cell d blocks along octant o from cell g (negative d is upwind), sampled from the block centre. */
    private static int cell(int g, int o, int d) {
        int dx = Mth.floor(0.5f + DIR_X[o] * d), dz = Mth.floor(0.5f + DIR_Z[o] * d);
        return g + dz * SIZE + dx;
    }

    private static byte octant(float deposition) {
        return (byte) Math.round(Math.clamp(deposition, 0f, 255 / 64f) * 64);
    }
}
