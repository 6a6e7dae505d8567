// Stand-in for Minecraft's TextureManager (net.minecraft.client.renderer.texture): the registry of textures by location.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new LinkedHashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture at path; like the game, a missing one is created as a SimpleTexture and loaded. */
    public AbstractTexture getTexture(ResourceLocation path) {
        AbstractTexture texture = byPath.get(path);
        if (texture == null) {
            texture = new SimpleTexture(path);
            try {
                texture.load(resourceManager);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to load texture " + path, e);
            }
            byPath.put(path, texture);
        }
        return texture;
    }

    /** Everything registered so far, in registration order (for run reports). */
    public Map<ResourceLocation, AbstractTexture> registered() { return java.util.Collections.unmodifiableMap(byPath); }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
