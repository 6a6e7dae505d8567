// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block): only the members Hoarfrost and the host use.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().noCollission().air()));
    /**
     * Blocks here carry only collision, occlusion, air, forced solidity and light emission;
     * vanilla's hardness, sound and tool requirement have no counterpart in this stub's
     * properties.
     */
    public static final Block STONE = register("stone", new Block(Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of()));
    public static final Block SAND = register("sand", new Block(Properties.of()));
    public static final Block GLOWSTONE = register("glowstone", new Block(Properties.of().lightLevel(s -> 15)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().forceSolidOff()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().noCollission()));
    public static final Block ICE = register("ice", new Block(Properties.of().noOcclusion()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of()));
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of()));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(Properties.of()));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.of()));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock(Properties.of()));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of()));
    public static final Block TORCH = register("torch", new TorchBlock(Properties.of().noCollission().lightLevel(s -> 14)));
    public static final Block WATER = register("water", new LiquidBlock(FluidState.WATER, Properties.of().noCollission()));

    static {
        tag(BlockTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES);
        tag(BlockTags.ICE, ICE, PACKED_ICE);
        tag(BlockTags.SNOW, SNOW, SNOW_BLOCK, POWDER_SNOW);
        tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, COBBLESTONE, GLOWSTONE, ICE, PACKED_ICE, COBBLESTONE_WALL, STONE_SLAB);
        tag(BlockTags.MINEABLE_WITH_AXE, OAK_LOG, OAK_PLANKS, OAK_FENCE);
        tag(BlockTags.MINEABLE_WITH_SHOVEL, DIRT, GRASS_BLOCK, SAND, SNOW, SNOW_BLOCK, POWDER_SNOW);
    }

    private Blocks() {}

    private static Block register(String name, Block block) { return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block); }
    private static void tag(TagKey<Block> tag, Block... blocks) { for (Block b : blocks) b.builtInRegistryHolder().bindTags(List.of(tag)); }
}
