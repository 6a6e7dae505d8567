// Stand-in for Blaze3D's DefaultVertexFormat (com.mojang.blaze3d.vertex): the formats Hoarfrost draws with.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position, colour, uv0, uv2 (light), normal: 32 bytes, 8 ints a vertex. */
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK", 32, 0, 12, 16, -1, 24, 28);
    /** Position, uv0, colour, uv2 (light). */
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE", 28, 0, 20, 12, -1, 24, -1);

    private DefaultVertexFormat() {}
}
