// Stand-in for Minecraft's FenceBlock (net.minecraft.world.level.block): only the members Hoarfrost and the host use.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A lone post (no connections), its collision 1.5 blocks high. Walls use it with a wider post. */
public class FenceBlock extends Block {
    private final VoxelShape shape, collision;

    public FenceBlock(Properties properties) { this(properties, 6, 10); }

    protected FenceBlock(Properties properties, double from, double to) {
        super(properties.forceSolidOn());
        shape = Block.box(from, 0, from, to, 16, to);
        collision = Block.box(from, 0, from, to, 24, to);
    }

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) { return shape; }
    @Override public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) { return collision; }
}
