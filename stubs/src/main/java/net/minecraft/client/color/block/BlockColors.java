// Stand-in for Minecraft's BlockColors (net.minecraft.client.color.block): the block-to-tint map, with the leaf and grass tints.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

import org.jetbrains.annotations.Nullable;

public class BlockColors {
    /** Read by name through Hoarfrost's BlockColorsAccessor mixin. */
    private final Map<Block, BlockColor> blockColors = new HashMap<>();

    /** The game's defaults, then RegisterColorHandlersEvent.Block posted to every mod's bus (as NeoForge does). */
    public static BlockColors createDefault() {
        // Registers tints only for grass blocks, oak leaves and spruce leaves; vanilla's defaults
        // cover many more blocks, which here get -1 from getColor unless a mod registers them.
        BlockColors colors = new BlockColors();
        colors.register((state, level, pos, tint) -> level != null && pos != null ? BiomeColors.getAverageGrassColor(level, pos) : 0xFF91BD59,
                Blocks.GRASS_BLOCK);
        colors.register((state, level, pos, tint) -> level != null && pos != null ? BiomeColors.getAverageFoliageColor(level, pos) : 0xFF48B518,
                Blocks.OAK_LEAVES);
        colors.register((state, level, pos, tint) -> 0xFF619961, Blocks.SPRUCE_LEAVES);
        RegisterColorHandlersEvent.Block event = new RegisterColorHandlersEvent.Block(colors);
        for (ModContainer mod : ModList.get().getSortedMods()) mod.acceptEvent(event);
        return colors;
    }

    public int getColor(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
        BlockColor color = blockColors.get(state.getBlock());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }

    public void register(BlockColor color, Block... blocks) {
        for (Block block : blocks) blockColors.put(block, color);
    }
}
