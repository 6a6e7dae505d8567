// Stand-in for Blaze3D's VertexFormat (com.mojang.blaze3d.vertex): a vertex layout as byte offsets of its elements (-1 = absent).
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;
    final int size, position, color, uv0, uv1, uv2, normal;

    public VertexFormat(String name, int size, int position, int color, int uv0, int uv1, int uv2, int normal) {
        this.name = name;
        this.size = size;
        this.position = position;
        this.color = color;
        this.uv0 = uv0;
        this.uv1 = uv1;
        this.uv2 = uv2;
        this.normal = normal;
    }

    @Override
    public String toString() { return name; }

    public enum Mode {
        /**
         * Only QUADS exists here; Blaze3D's Mode also has line and triangle modes.
         */
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) { this.primitiveLength = primitiveLength; }
    }
}
