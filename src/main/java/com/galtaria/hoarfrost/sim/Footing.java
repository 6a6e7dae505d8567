/*
 * Classifies the ground under a footstep and shapes the footprint it leaves. at picks a footing
 * from the block just below a surface base and from the snow depth there. press bounds how deep a
 * step sinks, and lower gives the surface change at one point of the footprint. reach bounds how
 * far from the step lower can be nonzero, so callers can limit the columns they visit. CoverChunk
 * stores footings by ordinal and reads them back through of.
 */
package com.galtaria.hoarfrost.sim;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ground under a step, which sets the shape and depth of the footprint.
 */
public enum Footing {
    /** Ground that is neither pickaxe- nor axe-mineable. */
    SOFT(1.45F, 1.45F, 0.9F, 2F, 0.22F, 0.6F, 0, 0.85F, 0.06F, 0.05F, 0.12F),
    /** Snow blocks, snow layers, powder snow, or cover deeper than {@link #DEEP_SNOW}. */
    DEEP(1.5F, 2.3F, 0.95F, 2.5F, 0.3F, 0.7F, 0.35F, 0.9F, 0.12F, 0.08F, 0.15F),
    /** Pickaxe- or axe-mineable ground. */
    HARD(1.4F, 1.4F, 0.85F, 6F, 0.12F, 0.35F, 0, 0.75F, 0.035F, 0.02F, 0.1F),
    /** Any block tagged as ice. */
    ICE(2.4F, 1.1F, 0.6F, 3F, 0.4F, 0.8F, 1, 1, 1, 0, 0.03F);

    /**
     * Cached so that of does not clone the values array on every call.
     */
    private static final Footing[] VALUES = values();

    /** Depth above which the footing counts as snow. */
    private static final float DEEP_SNOW = 0.2F;

    /** Hollow radii (front scaled by stretch) and falloff sharpness; rim height
     *  as a fraction of the hollow depth, rim width in radii, and how much the
     *  rim favours the front; share, press and pressPerWeight bound how deep a
     *  step presses. */
    public final float front, back, side, sharpness;
    public final float rim, rimWidth, rimAhead, share;
    private final float press, pressPerWeight;
    public final float packing;

    Footing(float front, float back, float side, float sharpness,
            float rim, float rimWidth, float rimAhead,
            float share, float press, float pressPerWeight, float packing) {
        this.front = front;
        this.back = back;
        this.side = side;
        this.sharpness = sharpness;
        this.rim = rim;
        this.rimWidth = rimWidth;
        this.rimAhead = rimAhead;
        this.share = share;
        this.press = press;
        this.pressPerWeight = pressPerWeight;
        this.packing = packing;
    }

    public static Footing of(int ordinal) {
        // Out-of-range ordinals clamp to the nearest footing, so -1 gives SOFT and 9 gives ICE.
        return VALUES[Mth.clamp(ordinal, 0, VALUES.length - 1)];
    }

    public static Footing at(BlockGetter level, int x, float base, int z, float depth) {
        // Subtracting 0.01 selects the block below when the base sits exactly on a block top, so
        // base 64.0 looks at y 63.
        BlockPos pos = new BlockPos(x, Mth.floor(base - 0.01F), z);
        BlockState state = level.getBlockState(pos);
        // Ice is checked first, so icy ground counts as ICE even under deep snow.
        if (state.is(BlockTags.ICE)) return ICE;
        if (depth > DEEP_SNOW || state.getBlock() instanceof SnowLayerBlock
                || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)) return DEEP;
        return state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_AXE) ? HARD : SOFT;
    }

    /**
     * How deep a step presses: at most {@code share} of the standing
     * {@code depth}, and at most {@code press} plus {@code pressPerWeight}
     * times {@code weight}.
     */
    public float press(float depth, float weight) {
        // For DEEP at depth 0.5 and weight 2, the result is min(0.5 * 0.9 = 0.45, 0.12 + 0.08 * 2
        // = 0.28) = 0.28.
        return Math.min(depth * share,
                press + pressPerWeight * weight);
    }

    /**
     * How far the surface is lowered at footprint coordinates ({@code along}
     * the step, {@code across} it): a hollow inside the ellipse, a raised rim
     * (negative) out to {@code rimWidth} radii beyond, nothing past that.
     */
    public float lower(float along, float across, float stretch, float amount) {
        // The hollow reaches front times stretch ahead of the step, back behind it, and side
        // across it.
        float reach = along >= 0 ? this.front * stretch : this.back;
        float a = along / reach, c = across / this.side;
        float q = a * a + c * c;
        // q raised to sharpness / 2 is the normalized radius raised to sharpness; for SOFT at q
        // 0.25 this gives 1 - 0.5^2 = 0.75 of amount.
        if (q < 1) return amount * (1 - (float) Math.pow(q, this.sharpness * 0.5F));
        float out = (float) Math.sqrt(q) - 1;
        if (out >= this.rimWidth || this.rim <= 0) return 0;
        // ahead is the forward share of the direction, a over the normalized radius, and it is 0
        // anywhere behind the step.
        float ahead = Math.max(0, a) / (out + 1);
        // The rim is a sine arch over out from 0 to rimWidth, peaking at half width, and negative
        // so that it raises the surface; ICE, with rimAhead 1, gets no rim directly behind the
        // step.
        return -(amount * this.rim * Mth.sin(Mth.PI * out / this.rimWidth)
                * (1 - this.rimAhead + this.rimAhead * ahead * 1.6F));
    }

    /** How far out {@link #lower} reaches, for bounding the touched columns. */
    public float reach(float stretch) {
        // The largest radius times 1 + rimWidth covers the rim, because along any direction the
        // rim ends rimWidth radii beyond the hollow.
        return Math.max(this.front * stretch, Math.max(this.back, this.side)) * (1 + this.rimWidth);
    }
}
