// Stand-in for Minecraft's Block (net.minecraft.world.level.block, with BlockBehaviour's Properties): only the members Hoarfrost and the host use.
package net.minecraft.world.level.block;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public static final int UPDATE_ALL = 3;
    public final Properties properties;
    private final Holder.Reference<Block> builtInRegistryHolder = new Holder.Reference<>(this);
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        this.properties = properties;
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        defaultBlockState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public Holder.Reference<Block> builtInRegistryHolder() { return builtInRegistryHolder; }

    /** A box in sixteenths of a block, as vanilla's Block.box. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    /** Whether the shape covers the whole face of the block on that side. */
    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        double e = 1.0E-7;
        for (AABB b : shape.toAabbs()) {
            boolean reaches = switch (face) {
                case UP -> b.maxY >= 1 - e; case DOWN -> b.minY <= e; case EAST -> b.maxX >= 1 - e;
                case WEST -> b.minX <= e; case SOUTH -> b.maxZ >= 1 - e; case NORTH -> b.minZ <= e;
            };
            boolean covers = switch (face.getAxis()) {
                case Y -> b.minX <= e && b.maxX >= 1 - e && b.minZ <= e && b.maxZ >= 1 - e;
                case X -> b.minY <= e && b.maxY >= 1 - e && b.minZ <= e && b.maxZ >= 1 - e;
                case Z -> b.minX <= e && b.maxX >= 1 - e && b.minY <= e && b.maxY >= 1 - e;
            };
            if (reaches && covers) return true;
        }
        return false;
    }

    /**
     * The shape must be one box spanning the whole block, so several boxes that together fill it
     * give false here, whereas vanilla tests whether the combined shape equals a full block.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        AABB b = shape.bounds();
        return shape.toAabbs().size() == 1 && b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }

    // Behaviour of the block's states (BlockBehaviour in vanilla).
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) { return properties.isAir ? Shapes.empty() : Shapes.block(); }
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }
    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    public FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !isShapeFullBlock(state.getShape(level, pos)) && state.getFluidState().isEmpty();
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** The block settings (vanilla's BlockBehaviour.Properties). */
    public static class Properties {
        public boolean hasCollision = true, canOcclude = true, isAir, forceSolidOn, forceSolidOff;
        public ToIntFunction<BlockState> lightEmission = state -> 0;

        public static Properties of() { return new Properties(); }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties forceSolidOn() { forceSolidOn = true; return this; }
        public Properties forceSolidOff() { forceSolidOff = true; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> emission) { lightEmission = emission; return this; }
    }
}
