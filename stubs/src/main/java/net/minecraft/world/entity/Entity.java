// Stand-in for Minecraft's Entity (net.minecraft.world.entity): only the members Hoarfrost and the host use.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final Level level;
    private final float width, height;
    private double x, y, z;
    private float yRot, xRot;
    private AABB bb;
    private boolean onGround, removed;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    public boolean horizontalCollision, verticalCollision;

    protected Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
        setPos(0, 0, 0);
    }

    public Level level() { return level; }
    public int getId() { return id; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return Mth.floor(x); }
    public int getBlockZ() { return Mth.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    /** The block the entity stands on: the one 0.2 below its feet. */
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public float getEyeHeight() { return height * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public Vec3 getEyePosition(float partialTick) { return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y) + getEyeHeight(), Mth.lerp(partialTick, zo, z)); }
    public float getBbWidth() { return width; }
    public float getBbHeight() { return height; }
    public AABB getBoundingBox() { return bb; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isSpectator() { return false; }
    /**
     * This stub always returns false, whereas Minecraft's isPassenger is true while the entity
     * rides a vehicle.
     */
    public boolean isPassenger() { return false; }
    /** How high the entity steps up onto a block while walking. */
    public float maxUpStep() { return 0F; }

    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        double w = width / 2.0;
        bb = new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }
    /** Places the entity with no movement since the last tick. */
    public void moveTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    public void setOldPosAndRot() { xo = x; yo = y; zo = z; yRotO = yRot; xRotO = xRot; }
    /**
     * The tick is empty in this stub, whereas Minecraft's Entity.tick runs baseTick.
     */
    public void tick() {}
    /**
     * This stub only sets a flag, whereas Minecraft's discard goes through setRemoved with a
     * removal reason and notifies the entity's level callback.
     */
    public void discard() { removed = true; }
    public boolean isRemoved() { return removed; }

    public double distanceToSqr(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    /**
     * Moves by (dx, dy, dz) against the block collision shapes of the level: vertical first, then the larger horizontal
     * axis, stepping up onto low obstacles (maxUpStep); sets onGround and the collision flags.
     */
    public void move(double dx, double dy, double dz) {
        // This stub's move takes a bare delta, whereas Minecraft's move takes a MoverType and a
        // Vec3 and also updates fall distance and block effects.
        Vec3 moved = collide(bb, dx, dy, dz);
        double step = maxUpStep();
        boolean blocked = moved.x != dx || moved.z != dz;
        if (step > 0 && blocked && (onGround || dy < 0 && moved.y != dy)) {
            Vec3 up = collide(bb, 0, step, 0);
            Vec3 across = collide(bb.move(0, up.y, 0), dx, 0, dz);
            Vec3 down = collide(bb.move(across.x, up.y, across.z), 0, -up.y + Math.min(0, dy), 0);
            if (across.x * across.x + across.z * across.z > moved.x * moved.x + moved.z * moved.z + 1e-7)
                moved = new Vec3(across.x, up.y + down.y, across.z);
        }
        setPos(x + moved.x, y + moved.y, z + moved.z);
        horizontalCollision = !Mth.equal(dx, moved.x) || !Mth.equal(dz, moved.z);
        verticalCollision = dy != moved.y;
        onGround = verticalCollision && dy < 0;
    }

    /**
     * Only block collision shapes count in this stub, whereas Minecraft's collision also includes
     * entity collision boxes and the world border.
     */
    private Vec3 collide(AABB box, double dx, double dy, double dz) {
        List<AABB> obstacles = obstacles(box.expandTowards(dx, dy, dz));
        dy = clip(obstacles, box, Direction.Axis.Y, dy);
        box = box.move(0, dy, 0);
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst) { dz = clip(obstacles, box, Direction.Axis.Z, dz); box = box.move(0, 0, dz); }
        dx = clip(obstacles, box, Direction.Axis.X, dx);
        box = box.move(dx, 0, 0);
        if (!zFirst) dz = clip(obstacles, box, Direction.Axis.Z, dz);
        return new Vec3(dx, dy, dz);
    }

    private List<AABB> obstacles(AABB area) {
        List<AABB> out = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int bx = Mth.floor(area.minX) - 1; bx <= Mth.floor(area.maxX) + 1; bx++)
            for (int bz = Mth.floor(area.minZ) - 1; bz <= Mth.floor(area.maxZ) + 1; bz++)
                for (int by = Mth.floor(area.minY) - 1; by <= Mth.floor(area.maxY) + 1; by++) {
                    BlockState state = level.getBlockState(p.set(bx, by, bz));
                    for (AABB b : state.getCollisionShape(level, p).toAabbs()) {
                        AABB placed = b.move(bx, by, bz);
                        if (placed.intersects(area)) out.add(placed);
                    }
                }
        return out;
    }

    private static double clip(List<AABB> obstacles, AABB box, Direction.Axis axis, double d) {
        if (d == 0) return 0;
        for (AABB o : obstacles) {
            boolean overlaps = switch (axis) {
                case X -> o.maxY > box.minY + 1e-7 && o.minY < box.maxY - 1e-7 && o.maxZ > box.minZ + 1e-7 && o.minZ < box.maxZ - 1e-7;
                case Y -> o.maxX > box.minX + 1e-7 && o.minX < box.maxX - 1e-7 && o.maxZ > box.minZ + 1e-7 && o.minZ < box.maxZ - 1e-7;
                case Z -> o.maxX > box.minX + 1e-7 && o.minX < box.maxX - 1e-7 && o.maxY > box.minY + 1e-7 && o.minY < box.maxY - 1e-7;
            };
            if (!overlaps) continue;
            if (d > 0 && o.min(axis) >= box.max(axis) - 1e-7) d = Math.min(d, o.min(axis) - box.max(axis));
            else if (d < 0 && o.max(axis) <= box.min(axis) + 1e-7) d = Math.max(d, o.max(axis) - box.min(axis));
        }
        return d;
    }
}
