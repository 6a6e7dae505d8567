// Stand-in for Minecraft's VoxelShape (net.minecraft.world.phys.shapes): only the members Hoarfrost and the host use.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape as a union of boxes in block-local coordinates (0..1, posts may reach 1.5). */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    public double min(Direction.Axis axis) { return boxes.stream().mapToDouble(b -> b.min(axis)).min().orElse(Double.POSITIVE_INFINITY); }
    public double max(Direction.Axis axis) { return boxes.stream().mapToDouble(b -> b.max(axis)).max().orElse(Double.NEGATIVE_INFINITY); }
    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z), max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
