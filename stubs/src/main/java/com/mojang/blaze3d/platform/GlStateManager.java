// Stand-in for Blaze3D's GlStateManager (com.mojang.blaze3d.platform): records state calls, never touches GL.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class GlStateManager {
    /** Last value set per texture parameter and pixel-store parameter (keyed by GL enum). */
    public static final Map<Integer, Integer> TEX_PARAMETERS = new HashMap<>();
    public static final Map<Integer, Integer> PIXEL_STORE = new HashMap<>();
    private static int nextId = 1;

    private GlStateManager() {}

    public static void _texParameter(int target, int pname, int param) { TEX_PARAMETERS.put(pname, param); }

    public static void _pixelStore(int pname, int param) { PIXEL_STORE.put(pname, param); }

    public static synchronized int _genTexture() { return nextId++; }
}
