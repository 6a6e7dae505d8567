/*
 * Exposes the sound manager's private sound engine, the first step toward reaching its channel map
 * and channels.
 */
package com.galtaria.hoarfrost.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    @Accessor("soundEngine")
    SoundEngine hoarfrost$engine();
}
