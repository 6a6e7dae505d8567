// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer): the chunk layers and custom composite types.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    @Override
    public void setupRenderState() {
        super.setupRenderState();
        RenderSystem.setRenderTypeLabel(name);
    }

    @Override
    public void clearRenderState() {
        super.clearRenderState();
        RenderSystem.setRenderTypeLabel(null);
    }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false,
            CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_SOLID_SHADER).setTextureState(BLOCK_SHEET_MIPPED).createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false,
            CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_CUTOUT_MIPPED_SHADER).setTextureState(BLOCK_SHEET_MIPPED).createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false,
            CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_CUTOUT_SHADER).setTextureState(BLOCK_SHEET).createCompositeState(true));
    /**
     * With no transparency shard, this translucent type sets no blending. The game's translucent
     * chunk type enables translucent blending.
     */
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, true,
            CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_TRANSLUCENT_SHADER).setTextureState(BLOCK_SHEET_MIPPED).createCompositeState(true));

    public static RenderType solid() { return SOLID; }

    public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }

    public static RenderType cutout() { return CUTOUT; }

    public static RenderType translucent() { return TRANSLUCENT; }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // affectsCrumbling and sortOnUpload are dropped here, while the game keeps both on the
        // type.
        return new CompositeRenderType(name, format, mode, bufferSize, state);
    }

    static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
            super(name, format, mode, bufferSize,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
        }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) { this.shards = shards; }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            private RenderStateShard shader, texture, lightmap, cull;

            public CompositeStateBuilder setShaderState(ShaderStateShard state) { shader = state; return this; }

            public CompositeStateBuilder setTextureState(TextureStateShard state) { texture = state; return this; }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) { lightmap = state; return this; }

            public CompositeStateBuilder setCullState(CullStateShard state) { cull = state; return this; }

            /**
             * The outline flag is ignored, and unset shards are left out rather than filled with
             * the game's defaults. So a type only changes the state its builder set.
             */
            public CompositeState createCompositeState(boolean outline) {
                List<RenderStateShard> list = new ArrayList<>();
                for (RenderStateShard s : new RenderStateShard[]{texture, shader, lightmap, cull}) if (s != null) list.add(s);
                return new CompositeState(List.copyOf(list));
            }
        }
    }
}
