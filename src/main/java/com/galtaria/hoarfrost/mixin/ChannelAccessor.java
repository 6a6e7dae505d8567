/*
 * Exposes the audio channel's private source field, the integer handle of its audio source.
 */
package com.galtaria.hoarfrost.mixin;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Channel.class)
public interface ChannelAccessor {
    @Accessor("source")
    int hoarfrost$source();
}
