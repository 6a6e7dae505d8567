/*
 * Exposes the private map inside BlockColors that holds each block's color provider, so mod code
 * can read its entries directly.
 */
package com.galtaria.hoarfrost.mixin;

import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockColors.class)
public interface BlockColorsAccessor {
    @Accessor("blockColors")
    Map<Block, BlockColor> hoarfrost$colors();
}
