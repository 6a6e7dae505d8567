// Stand-in for Minecraft's TextureAtlas (net.minecraft.client.renderer.texture): sprites stitched on first request, shelf-packed.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    /** The stand-in atlas has a fixed size; sprites are packed left to right in shelves. */
    private static final int SIZE = 4096;
    private final ResourceLocation location;
    private final ResourceManager resources;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private int shelfX, shelfY, shelfHeight;

    public TextureAtlas(ResourceLocation location, ResourceManager resources) {
        this.location = location;
        this.resources = resources;
    }

    public ResourceLocation location() { return location; }

    /** The sprite of that name (e.g. minecraft:block/snow), stitched from textures/<path>.png or blank when the file is missing. */
    public synchronized TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = sprites.get(name);
        if (sprite == null) {
            SpriteContents contents = SpriteContents.load(resources, name);
            if (shelfX + contents.width() > SIZE) {
                shelfX = 0;
                shelfY += shelfHeight;
                shelfHeight = 0;
            }
            if (shelfY + contents.height() > SIZE) throw new IllegalStateException("Atlas " + location + " is full");
            sprite = new TextureAtlasSprite(location, contents, SIZE, SIZE, shelfX, shelfY);
            shelfX += contents.width();
            shelfHeight = Math.max(shelfHeight, contents.height());
            sprites.put(name, sprite);
        }
        return sprite;
    }

    public Map<ResourceLocation, TextureAtlasSprite> sprites() { return java.util.Collections.unmodifiableMap(sprites); }

    @Override
    public void load(ResourceManager manager) {}
}
