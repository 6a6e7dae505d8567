// Stand-in for Minecraft's SimpleBakedModel (net.minecraft.client.resources.model): fixed quads per face, one chunk layer.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class SimpleBakedModel implements BakedModel {
    private final Map<Direction, List<BakedQuad>> culledFaces;
    private final List<BakedQuad> unculledFaces;
    private final ChunkRenderTypeSet renderTypes;

    public SimpleBakedModel(Map<Direction, List<BakedQuad>> culledFaces, List<BakedQuad> unculledFaces, RenderType renderType) {
        this.culledFaces = culledFaces;
        this.unculledFaces = unculledFaces;
        this.renderTypes = ChunkRenderTypeSet.of(renderType);
    }

    /** A full cube with one sprite on all faces, as block/cube_all bakes. */
    public static SimpleBakedModel cubeAll(TextureAtlasSprite sprite, int tintIndex, RenderType renderType) {
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction face : Direction.values()) faces.put(face, List.of(BakedQuad.face(face, sprite, tintIndex)));
        return new SimpleBakedModel(faces, List.of(), renderType);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    /**
     * Fixed at construction here. NeoForge's SimpleBakedModel falls back to the block's registered
     * layers when the model names none.
     */
    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) { return renderTypes; }
}
