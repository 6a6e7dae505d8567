// Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state): only the members Hoarfrost and the host use.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of a block's property values. The blocks here have position-independent shapes, so shapes and light blocking are cached. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private VoxelShape shape, collisionShape;
    private Boolean legacySolid, solidRender;
    private int lightBlock = -1;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
    public boolean isAir() { return owner.properties.isAir; }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        for (BlockState s : owner.getStateDefinition().getPossibleStates()) {
            boolean match = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : s.values.entrySet())
                if (!(e.getKey() == property ? e.getValue().equals(value) : e.getValue().equals(values.get(e.getKey())))) { match = false; break; }
            if (match) return s;
        }
        throw new IllegalStateException("No state " + property + "=" + value + " for " + owner);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        // The shape from the first call is kept and returned for every later level and position,
        // whereas vanilla asks the block on each call.
        if (shape == null) shape = owner.getShape(this, level, pos);
        return shape;
    }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Kept from the first call as well, whichever level and position that call was given.
        if (collisionShape == null) collisionShape = owner.getCollisionShape(this, level, pos);
        return collisionShape;
    }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(this); }
    /** NeoForge's position-aware light emission. */
    public int getLightEmission(BlockGetter level, BlockPos pos) { return getLightEmission(); }
    public boolean canOcclude() { return owner.properties.canOcclude; }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        if (solidRender == null) solidRender = canOcclude() && Block.isShapeFullBlock(getShape(level, pos));
        return solidRender;
    }
    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(this, level, pos); }
    /** How much light this block takes from light passing through it: 15 for opaque cubes, 1 for leaves and fluids. */
    public int getLightBlock(BlockGetter level, BlockPos pos) {
        // Worked out here from solid rendering and skylight alone, then cached; in vanilla the
        // block can override this value.
        if (lightBlock < 0) lightBlock = isSolidRender(level, pos) ? 15 : propagatesSkylightDown(level, pos) ? 0 : 1;
        return lightBlock;
    }
    public boolean canSurvive(BlockGetter level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    /** Vanilla's legacy "solid" test: forced on/off, else a collision shape large or tall enough. */
    public boolean blocksMotion() {
        // Unlike vanilla, cobwebs and bamboo saplings get no exception here; vanilla never counts
        // them as blocking motion.
        if (legacySolid == null) {
            if (owner.properties.forceSolidOn) legacySolid = true;
            else if (owner.properties.forceSolidOff) legacySolid = false;
            else {
                VoxelShape collision = getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                AABB b = collision.isEmpty() ? null : collision.bounds();
                legacySolid = b != null && (b.getSize() >= 0.7291666666666666 || b.getYsize() >= 1.0);
            }
        }
        return legacySolid;
    }

    @Override public String toString() {
        String name = "Block{" + BuiltInRegistries.BLOCK.getKey(owner) + "}";
        if (values.isEmpty()) return name;
        return name + values.entrySet().stream().map(e -> e.getKey().getName() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]"));
    }
}
