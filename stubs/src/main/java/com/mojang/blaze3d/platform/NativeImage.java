// Stand-in for Blaze3D's NativeImage (com.mojang.blaze3d.platform): an on-heap ABGR pixel array.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a decoded image (ARGB) into ABGR pixels, as NativeImage.read would from a PNG. */
    public static NativeImage fromBuffered(BufferedImage src) {
        NativeImage image = new NativeImage(src.getWidth(), src.getHeight(), false);
        for (int y = 0; y < image.height; y++) for (int x = 0; x < image.width; x++) {
            int argb = src.getRGB(x, y);
            image.pixels[y * image.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF;
        }
        return image;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** Pixel as ABGR: alpha in the top byte, red in the lowest. */
    public int getPixelRGBA(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        pixels[y * width + x] = abgr;
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixelRGBA(i, j, abgr);
    }

    @Override
    public void close() { pixels = new int[0]; }
}
