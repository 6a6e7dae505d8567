// Stand-in for Minecraft's SpriteContents (net.minecraft.client.renderer.texture): a sprite's name and original image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.originalImage = image;
    }

    /** Loads textures/<path>.png of the sprite's name, or a blank opaque white 16x16 when the file is absent. */
    public static SpriteContents load(ResourceManager manager, ResourceLocation name) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png");
        try {
            NativeImage image = readImage(manager, file);
            return new SpriteContents(name, image);
        } catch (IOException missing) {
            // The game reports the failure and leaves the sprite out, so its missing texture is
            // used. This stub substitutes blank white instead.
            NativeImage image = new NativeImage(16, 16, false);
            image.fillRect(0, 0, 16, 16, 0xFFFFFFFF);
            return new SpriteContents(name, image);
        }
    }

    static NativeImage readImage(ResourceManager manager, ResourceLocation file) throws IOException {
        Optional<Resource> resource = manager.getResource(file);
        if (resource.isEmpty()) throw new IOException("No resource " + file);
        try (InputStream in = resource.get().open()) {
            BufferedImage decoded = ImageIO.read(in);
            if (decoded == null) throw new IOException("Not an image: " + file);
            return NativeImage.fromBuffered(decoded);
        }
    }

    public ResourceLocation name() { return name; }

    public int width() { return originalImage.getWidth(); }

    public int height() { return originalImage.getHeight(); }

    public NativeImage getOriginalImage() { return originalImage; }

    @Override
    public void close() { originalImage.close(); }
}
