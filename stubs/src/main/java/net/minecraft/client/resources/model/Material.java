// Stand-in for Minecraft's Material (net.minecraft.client.resources.model): a texture in an atlas.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record Material(ResourceLocation atlasLocation, ResourceLocation texture) {}
