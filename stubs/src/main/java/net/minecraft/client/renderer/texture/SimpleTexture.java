// Stand-in for Minecraft's SimpleTexture (net.minecraft.client.renderer.texture): one image loaded from resources (blank white when absent).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;
    private NativeImage image;

    public SimpleTexture(ResourceLocation location) { this.location = location; }

    @Override
    public void load(ResourceManager manager) throws IOException {
        try {
            image = SpriteContents.readImage(manager, location);
        } catch (IOException absent) {
            // As the game falls back to the missing texture, a blank opaque white 16x16 stands in.
            image = new NativeImage(16, 16, false);
            image.fillRect(0, 0, 16, 16, 0xFFFFFFFF);
        }
        bind();
    }

    public NativeImage image() { return image; }
}
