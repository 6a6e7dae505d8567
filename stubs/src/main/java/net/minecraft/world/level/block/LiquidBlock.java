// Stand-in for Minecraft's LiquidBlock (net.minecraft.world.level.block): only the members Hoarfrost and the host use.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A still source block of a fluid. */
public class LiquidBlock extends Block {
    private final FluidState fluid;

    public LiquidBlock(FluidState fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }
    @Override public FluidState getFluidState(BlockState state) { return fluid; }
}
