/*
 * Wraps a leaves model and overlays snow quads on it. getModelData stores the LeafSnow mask as
 * model data, but only when the feature is enabled and the mask is non-zero. getRenderTypes adds
 * the cutout-mipped layer for snowed blocks. getQuads, for that layer, walks the leaf quads and
 * adds a snow copy for each top or horizontal face whose bit is set in the mask. Snow copies are
 * baked lazily, four variants per leaf quad, and cached by the leaf quad itself. The top variant
 * comes from LeafSnow.rotation(mask) and the side variant from bit 0x100.
 */
package com.galtaria.hoarfrost.client.render;

import com.galtaria.hoarfrost.world.LeafSnow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a leaves model and adds snow-textured copies of its top and side quads on the faces that the
 * {@link LeafSnow} mask marks as snowed.
 */
public final class SnowyLeavesModel extends BakedModelWrapper<BakedModel> {
    /**
     * Carries the snow mask. When the property is absent, mask(data) reads 0 and the block renders
     * as plain leaves.
     */
    private static final ModelProperty<Integer> SNOW = new ModelProperty<>();

    /** Snow variants baked per leaf quad: four rotations for top faces, plain and mirrored for sides. */
    private static final int VARIANTS = 4;

    private final TextureAtlasSprite top;
    private final TextureAtlasSprite side;
    private final BooleanSupplier enabled;
    /**
     * Cache keyed by leaf quad. ConcurrentHashMap.computeIfAbsent bakes each leaf's variant array
     * at most once.
     */
    private final Map<BakedQuad, BakedQuad[]> snow = new ConcurrentHashMap<>();

    public SnowyLeavesModel(BakedModel original, TextureAtlasSprite top, TextureAtlasSprite side, BooleanSupplier enabled) {
        super(original);
        this.top = top;
        this.side = side;
        this.enabled = enabled;
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        data = super.getModelData(level, pos, state, data);

        // When the feature is disabled, the mask is 0 and the data is returned without SNOW, so
        // every other method falls back to the wrapped model.
        int mask = enabled.getAsBoolean() ? LeafSnow.mask(level, pos) : 0;

        return mask == 0 ? data : data.derive().with(SNOW, mask).build();
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        ChunkRenderTypeSet types = super.getRenderTypes(state, rand, data);

        // Snow quads are drawn in the cutout-mipped layer, so add it when a snowed block's leaves don't use it.
        return mask(data) != 0 && !types.contains(RenderType.cutoutMipped()) ? ChunkRenderTypeSet.union(types, ChunkRenderTypeSet.of(RenderType.cutoutMipped())) : types;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction face, RandomSource rand, ModelData data, @Nullable RenderType renderType) {
        int mask = mask(data);

        // Unsnowed blocks, requests without a state and layers other than cutout-mipped get the plain leaves.
        if (mask == 0 || state == null || renderType != null && renderType != RenderType.cutoutMipped()) {
            return super.getQuads(state, face, rand, data, renderType);
        }

        // When cutout-mipped is not the leaves' own layer, only the snow quads are returned for it.
        boolean ownLayer = renderType == null || super.getRenderTypes(state, rand, data).contains(renderType);
        // On a foreign layer the leaves are fetched for all layers, with null, only to serve as
        // templates for snow quads; they are not returned.
        List<BakedQuad> leaves = super.getQuads(state, face, rand, data, ownLayer ? renderType : null);
        List<BakedQuad> quads = null;

        for (BakedQuad quad : leaves) {
            Direction direction = quad.getDirection();
            int bit = direction == Direction.UP ? LeafSnow.TOP : direction.getAxis().isHorizontal() ? LeafSnow.side(direction) : 0; // Bottom faces never get snow.

            if ((mask & bit) == 0) continue;

            // The list is created only at the first snowed face, so a block with no matching face
            // returns the wrapped list without a copy.
            if (quads == null) {
                quads = new ArrayList<>(ownLayer ? leaves.size() + 2 : 2);
                if (ownLayer) quads.addAll(leaves);
            }

            // Top faces pick one of the rotation variants. Side faces use variant 1 (mirrored)
            // when bit 0x100 is set, else variant 0.
            int variant = direction == Direction.UP ? LeafSnow.rotation(mask) : (mask & LeafSnow.MIRROR) != 0 ? 1 : 0;
            quads.add(snow.computeIfAbsent(quad, this::bake)[variant]);
        }

        if (quads != null) return quads;

        // No face was snowed: the leaves belong here only if this is their own layer.
        return ownLayer ? leaves : List.of();
    }

    private static int mask(ModelData data) {
        Integer snow = data.get(SNOW);

        return snow == null ? 0 : snow;
    }

    /**
     * Bakes every snow variant of one leaf quad.
     */
    private BakedQuad[] bake(BakedQuad leaf) {
        // Side quads only look at the low bit of the variant, so their variants 2 and 3 repeat 0
        // and 1.
        BakedQuad[] variants = new BakedQuad[VARIANTS];

        for (int v = 0; v < VARIANTS; v++) {
            variants[v] = bake(leaf, v);
        }

        return variants;
    }

    /**
     * Copies a leaf quad with its UVs remapped onto the snow sprite: top faces are rotated by the variant,
     * side faces are mirrored on odd variants.
     */
    private BakedQuad bake(BakedQuad leaf, int variant) {
        Direction direction = leaf.getDirection();
        boolean onTop = direction == Direction.UP;
        TextureAtlasSprite sprite = onTop ? top : side;
        // Works on a copy so the cached leaf quad's vertex data stays unchanged.
        int[] vertices = leaf.getVertices().clone();

        for (int i = 0; i < 4; i++) {
            int at = i * IQuadTransformer.STRIDE;
            // Positions are clamped to the unit block, so the derived UVs stay within 0–1 and
            // therefore inside the sprite.
            float x = Mth.clamp(Float.intBitsToFloat(vertices[at + IQuadTransformer.POSITION]), 0.0F, 1.0F);
            float y = Mth.clamp(Float.intBitsToFloat(vertices[at + IQuadTransformer.POSITION + 1]), 0.0F, 1.0F);
            float z = Mth.clamp(Float.intBitsToFloat(vertices[at + IQuadTransformer.POSITION + 2]), 0.0F, 1.0F);

            float u, v;

            if (onTop) {
                float[] uv = turn(x, z, variant);
                u = uv[0];
                v = uv[1];
            } else {
                // Each horizontal face maps its horizontal coordinate to u; for instance, on a
                // north face x=0.25 gives u=0.75. v=1-y puts the block's top edge at the sprite's
                // top.
                u = switch (direction) {
                    case NORTH -> 1.0F - x;
                    case SOUTH -> x;
                    case WEST -> z;
                    default -> 1.0F - z;
                };
                if ((variant & 1) != 0) u = 1.0f - u;
                v = 1.0F - y;
            }

            // getU and getV convert the local 0–1 coordinates into atlas coordinates of the chosen
            // sprite.
            vertices[at + IQuadTransformer.UV0] = Float.floatToRawIntBits(sprite.getU(u));
            vertices[at + IQuadTransformer.UV0 + 1] = Float.floatToRawIntBits(sprite.getV(v));
        }

        // Tint index -1 leaves the snow untinted, while shading and ambient occlusion are copied
        // from the leaf quad.
        return new BakedQuad(vertices, -1, direction, sprite, leaf.isShade(), leaf.hasAmbientOcclusion());
    }

    /** Rotates (u, v) within the unit square by the given number of quarter turns. */
    private static float[] turn(float u, float v, int quarters) {
        // Example: quarters=1 turns (0.2, 0.7) into (0.3, 0.2); four quarter turns return the
        // original point.
        return switch (quarters & 3) {
            case 0 -> new float[]{u, v};
            case 1 -> new float[]{1.0F - v, u};
            case 2 -> new float[]{1.0F - u, 1.0F - v};
            default -> new float[]{v, 1.0F - u};
        };
    }
}
