// Stand-in for Minecraft's BakedQuad (net.minecraft.client.renderer.block.model): four BLOCK-format vertices (8 ints each).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    /** Corner positions of each face of the unit cube, counter-clockwise seen from outside (as vanilla's FaceInfo). */
    private static final float[][][] CORNERS = {
            {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}}, // DOWN
            {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}}, // UP
            {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}}, // NORTH
            {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}}, // SOUTH
            {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}}, // WEST
            {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}}, // EAST
    };
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    protected final TextureAtlasSprite sprite;
    private final boolean shade;
    private final boolean hasAmbientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade, boolean hasAmbientOcclusion) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    /** One full face of the unit cube with the sprite's default UVs. */
    public static BakedQuad face(Direction face, TextureAtlasSprite sprite, int tintIndex) {
        int[] data = new int[32];
        // The face normal is packed as signed bytes x, y, z scaled by 127. For example, NORTH (0,
        // 0, -1) gives 0x810000.
        int normal = (face.getStepX() * 127 & 0xFF) | (face.getStepY() * 127 & 0xFF) << 8 | (face.getStepZ() * 127 & 0xFF) << 16;
        for (int i = 0; i < 4; i++) {
            float[] p = CORNERS[face.ordinal()][i];
            float u = switch (face) {
                case DOWN, UP, SOUTH -> p[0];
                case NORTH -> 1 - p[0];
                case WEST -> p[2];
                case EAST -> 1 - p[2];
            };
            float v = switch (face) {
                case UP -> p[2];
                case DOWN -> 1 - p[2];
                default -> 1 - p[1];
            };
            int at = i * 8;
            data[at] = Float.floatToRawIntBits(p[0]);
            data[at + 1] = Float.floatToRawIntBits(p[1]);
            data[at + 2] = Float.floatToRawIntBits(p[2]);
            // The colour is opaque white. Slot at+6, the packed light, is left at 0.
            data[at + 3] = -1;
            data[at + 4] = Float.floatToRawIntBits(sprite.getU(u));
            data[at + 5] = Float.floatToRawIntBits(sprite.getV(v));
            data[at + 7] = normal;
        }
        return new BakedQuad(data, tintIndex, face, sprite, true, true);
    }

    public int[] getVertices() { return vertices; }

    public boolean isTinted() { return tintIndex != -1; }

    public int getTintIndex() { return tintIndex; }

    public Direction getDirection() { return direction; }

    public TextureAtlasSprite getSprite() { return sprite; }

    public boolean isShade() { return shade; }

    public boolean hasAmbientOcclusion() { return hasAmbientOcclusion; }
}
