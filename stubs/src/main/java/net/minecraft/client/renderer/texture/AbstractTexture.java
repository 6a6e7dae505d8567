// Stand-in for Minecraft's AbstractTexture (net.minecraft.client.renderer.texture): an id and filter state, no GL object.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }

    /**
     * This only allocates the id; the game also binds the texture to the current unit.
     */
    public void bind() { getId(); }

    public abstract void load(ResourceManager manager) throws IOException;

    @Override
    public void close() {
        id = -1;
    }
}
