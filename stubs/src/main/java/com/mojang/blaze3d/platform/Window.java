// Stand-in for Blaze3D's Window (com.mojang.blaze3d.platform): a headless framebuffer size.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width, height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
