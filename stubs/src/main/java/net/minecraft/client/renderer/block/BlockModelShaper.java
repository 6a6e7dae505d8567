// Stand-in for Minecraft's BlockModelShaper (net.minecraft.client.renderer.block): block state to baked model.
package net.minecraft.client.renderer.block;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) { this.modelManager = modelManager; }

    public BakedModel getBlockModel(BlockState state) { return modelManager.getModel(stateToModelLocation(state)); }

    public ModelManager getModelManager() { return modelManager; }

    /** The block's id with its property values sorted by name, e.g. minecraft:oak_leaves#distance=7,persistent=false,waterlogged=false. */
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        Map<String, String> values = new TreeMap<>();
        // Values are written with toString lowercased, where the game uses each property's own
        // value name, so the two can differ.
        state.getValues().forEach((property, value) -> values.put(property.getName(), String.valueOf(value).toLowerCase(Locale.ROOT)));
        StringBuilder variant = new StringBuilder();
        values.forEach((name, value) -> variant.append(variant.isEmpty() ? "" : ",").append(name).append('=').append(value));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant.toString());
    }
}
