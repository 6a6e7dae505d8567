// Stand-in for Minecraft's Camera (net.minecraft.client): position and rotation taken from the viewing entity.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * setup() ignores detached and thirdPersonReverse; vanilla pulls a detached camera back from the
 * entity and turns it round for the reverse view.
 */
public class Camera {
    private static final Vector3f FORWARDS = new Vector3f(0.0F, 0.0F, -1.0F);
    private static final Vector3f UP = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(FORWARDS), up = new Vector3f(UP), left = new Vector3f(LEFT);
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera at the entity's interpolated eye, looking along its rotation (first person). */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        // Uses the current yaw and pitch; vanilla interpolates them by the partial tick.
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0.0F);
        FORWARDS.rotate(rotation, forwards);
        UP.rotate(rotation, up);
        LEFT.rotate(rotation, left);
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition.set(x, y, z);
    }

    public boolean isInitialized() { return initialized; }

    public Vec3 getPosition() { return position; }

    public BlockPos getBlockPosition() { return blockPosition; }

    public Entity getEntity() { return entity; }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public Quaternionf rotation() { return rotation; }

    public Vector3f getLookVector() { return forwards; }

    public Vector3f getUpVector() { return up; }

    public Vector3f getLeftVector() { return left; }

    /** WATER when the eye is below the fluid surface in its block (water is the only fluid), POWDER_SNOW inside powder snow, else NONE. */
    public FogType getFluidInCamera() {
        if (!initialized || level == null) return FogType.NONE;
        // Reads only the eye's block; vanilla also samples the near-plane corners and can return
        // LAVA or POWDER_SNOW from them.
        FluidState fluid = level.getFluidState(blockPosition);
        if (!fluid.isEmpty() && position.y < blockPosition.getY() + fluid.getHeight(level, blockPosition)) return FogType.WATER;
        return level.getBlockState(blockPosition).is(Blocks.POWDER_SNOW) ? FogType.POWDER_SNOW : FogType.NONE;
    }
}
