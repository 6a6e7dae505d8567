/*
 * Decides which faces of a leaf block get frost and how its overlay is transformed. mask handles
 * climate: it reads the blended SNOWY tint as a cold-biome share, rolls a position hash against
 * it, and then defers to shape. shape checks the block above for cover and sky light and adds each
 * uncovered horizontal side. It also packs a hashed rotation and a mirror flag into bits 6 to 8,
 * which rotation and MIRROR read back. The hash is deterministic, so the same position always gets
 * the same result.
 */
package com.galtaria.hoarfrost.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Leaf-frost placement. Computes a bit mask describing which faces of a leaf block carry frost,
 * plus a per-leaf texture rotation and mirror flag.
 * <p>
 * The {@link #SNOWY} resolver yields 255 for biomes colder than {@link #COLD} and 0 otherwise;
 * read through {@link BlockAndTintGetter#getBlockTint}, the blended result gives the share of
 * cold biomes around a position.
 */
public final class LeafSnow {
    /** Biome base temperature below which a biome counts as cold. */
    public static final float COLD = 0.15F;

    /** Tint resolver marking cold biomes with 255 and all others with 0. */
    public static final ColorResolver SNOWY = (biome, x, z) -> biome.getBaseTemperature() < COLD ? 255 : 0;

    /** Minimum sky-light level for a face to count as exposed. */
    private static final int SKY = 13;
    /** Bit flags of the mask: the top face, then one bit per horizontal side by {@code Direction} id. */
    public static final int TOP = 1;
    /**
     * Bits 2 to 5 match the 3D data values of the four horizontal directions, as produced by side.
     */
    public static final int SIDES = 0b111100;

    /** Bit offset of the per-leaf texture rotation, two bits. */
    private static final int ROTATION_SHIFT = 6;
    /** Set when the chosen overlay texture is a horizontal mirror. */
    public static final int MIRROR = 1 << 8;

    private LeafSnow() {
    }

    /**
     * Frost mask of the leaf at {@code pos}, or 0 when it grows none. Where cold and warm biomes
     * blend, a leaf is frosted with a probability equal to the cold share.
     */
    public static int mask(BlockAndTintGetter level, BlockPos pos) {
        // Blended share of cold biomes around the position, 0..1.
        float snowy = (level.getBlockTint(pos, SNOWY) & 0xFF) / 255F;
        // A share of 0 never frosts and a share of 1 always does. In between, a share of 0.4
        // frosts only positions whose salt-81 hash falls below 0.4.
        if (snowy <= 0F || (snowy < 1F && hash(pos, 81) >= snowy)) {
            return 0;
        }

        return shape(level, pos);
    }

    /**
     * The frost mask of a leaf regardless of climate: the top face plus every uncovered
     * horizontal side, or 0 when the block above covers it or lacks enough sky light.
     */
    public static int shape(BlockAndTintGetter level, BlockPos pos) {
        BlockPos above = pos.above();
        // Frost needs an open, sky-lit top. Leaves or a solid block above, or sky light below 13
        // there, leave the whole leaf bare.
        if (covers(level, above, level.getBlockState(above)) || level.getBrightness(LightLayer.SKY, above) < SKY) {
            return 0;
        }

        int mask = TOP;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(side);
            if (!covers(level, next, level.getBlockState(next))) {
                mask |= side(side);
            }
        }

        // Choose the overlay's transform per leaf. Eight deterministic states cover four rotations
        // and their mirrors.
        int variant = Mth.floor(hash(pos, 122) * 8F);
        // Bits 0 and 1 of variant become the rotation at bits 6 and 7, and bit 2 lands on bit 8,
        // which is MIRROR. For example, variant 5 adds 64 and 256. Using salt 122 keeps this
        // choice independent of the climate roll.
        return mask | (variant & 0b11) << ROTATION_SHIFT | (variant & 0b100) << ROTATION_SHIFT;
    }

    /** {@link #shape} bit of one horizontal face. */
    public static int side(Direction side) {
        return 1 << side.get3DDataValue();
    }

    /** Quarter-turn count encoded in a {@link #shape} mask. */
    public static int rotation(int mask) {
        return (mask >> ROTATION_SHIFT) & 0b11;
    }

    /** Whether {@code state} is leaves or a solid-rendering block, which hides frost on that side. */
    private static boolean covers(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof LeavesBlock || state.isSolidRender(level, pos);
    }

    /**
     * Deterministic 0..1 value from a block position and a salt.
     */
    private static float hash(BlockPos pos, int salt) {
        long h = Mth.getSeed(pos.getX(), pos.getY(), pos.getZ()) ^ (salt * 0x9E3779B97F4A7C15L);
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // The top 24 bits divided by 2^24 give a value in [0, 1) that never reaches 1, so variant
        // stays within 0..7.
        return (h >>> 40) / 16777216F;
    }
}
