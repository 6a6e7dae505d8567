// Stand-in for Minecraft's FluidState (net.minecraft.world.level.material): only the members Hoarfrost and the host use.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/** A fluid in a block: empty, or a fluid with an amount 1..8 (8 = source). */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty", 0);
    public static final FluidState WATER = new FluidState("water", 8);

    private final String fluid;
    private final int amount;

    private FluidState(String fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public boolean isEmpty() { return amount == 0; }
    public float getOwnHeight() { return amount / 9.0F; }
    /** Full height when the same fluid is above, as in vanilla. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return !isEmpty() && level.getFluidState(pos.above()).fluid.equals(fluid) ? 1.0F : getOwnHeight();
    }
    @Override public String toString() { return "FluidState{" + fluid + (isEmpty() ? "" : ", amount=" + amount) + "}"; }
}
