// Stand-in for Minecraft's SnowLayerBlock (net.minecraft.world.level.block): only the members Hoarfrost and the host use.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Snow layers: the outline is layers/8 high, the collision one layer lower, as in vanilla. */
public class SnowLayerBlock extends Block {
    public static final int MAX_HEIGHT = 8;
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);
    protected static final VoxelShape[] SHAPE_BY_LAYER = new VoxelShape[9];
    static {
        for (int i = 0; i <= 8; i++) SHAPE_BY_LAYER[i] = Block.box(0, 0, 0, 16, i * 2, 16);
    }

    public SnowLayerBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LAYERS, 1));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LAYERS); }
    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) { return SHAPE_BY_LAYER[state.getValue(LAYERS)]; }
    @Override public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) { return SHAPE_BY_LAYER[state.getValue(LAYERS) - 1]; }

    @Override public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        BlockPos belowPos = pos.below();
        BlockState below = level.getBlockState(belowPos);
        // Only ice and packed ice are refused here; vanilla also refuses barriers and always
        // accepts honey blocks and soul sand, whatever their collision shape.
        if (below.is(Blocks.ICE) || below.is(Blocks.PACKED_ICE)) return false;
        return Block.isFaceFull(below.getCollisionShape(level, belowPos), Direction.UP)
                || below.is(this) && below.getValue(LAYERS) == MAX_HEIGHT;
    }
}
