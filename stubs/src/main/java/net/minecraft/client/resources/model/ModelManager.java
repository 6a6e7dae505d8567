// Stand-in for Minecraft's ModelManager (net.minecraft.client.resources.model): bakes a cube model per block state, then lets mods modify the result.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ModelEvent;

public class ModelManager implements AutoCloseable {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BlockModelShaper blockModelShaper = new BlockModelShaper(this);
    private Map<ModelResourceLocation, BakedModel> bakedRegistry = Map.of();
    /**
     * An unknown location yields a model with no quads here, while the game's missing model is a
     * cube drawn with the missing texture.
     */
    private final BakedModel missingModel = (state, side, rand) -> List.of();

    public ModelManager(TextureManager textureManager, ResourceManager resources) {
        TextureAtlas blocks = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS, resources);
        atlases.put(TextureAtlas.LOCATION_BLOCKS, blocks);
        textureManager.register(TextureAtlas.LOCATION_BLOCKS, blocks);
    }

    /**
     * Bakes every block state of every registered block (a cube_all of block/<name>; leaves tinted in the cutout-mipped
     * layer, grass tinted, the rest solid; air gets no model), then posts ModelEvent.ModifyBakingResult to every mod.
     */
    public void reload() {
        TextureAtlas blocks = getAtlas(TextureAtlas.LOCATION_BLOCKS);
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block == Blocks.AIR) continue;
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            boolean leaves = block instanceof LeavesBlock;
            BakedModel model = SimpleBakedModel.cubeAll(blocks.getSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath())),
                    leaves || block == Blocks.GRASS_BLOCK ? 0 : -1, leaves ? RenderType.cutoutMipped() : RenderType.solid());
            for (BlockState state : block.getStateDefinition().getPossibleStates()) models.put(BlockModelShaper.stateToModelLocation(state), model);
        }
        ModelEvent.ModifyBakingResult event = new ModelEvent.ModifyBakingResult(models,
                material -> getAtlas(material.atlasLocation()).getSprite(material.texture()));
        for (ModContainer mod : ModList.get().getSortedMods()) mod.acceptEvent(event);
        bakedRegistry = Map.copyOf(models);
    }

    public BakedModel getModel(ModelResourceLocation location) { return bakedRegistry.getOrDefault(location, missingModel); }


    public TextureAtlas getAtlas(ResourceLocation location) {
        TextureAtlas atlas = atlases.get(location);
        if (atlas == null) throw new IllegalArgumentException("No atlas " + location);
        return atlas;
    }

    public BlockModelShaper getBlockModelShaper() { return blockModelShaper; }

    @Override
    public void close() { atlases.values().forEach(TextureAtlas::close); }
}
