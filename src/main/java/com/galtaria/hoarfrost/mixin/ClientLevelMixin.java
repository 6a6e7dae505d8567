/*
 * Hooks the client world so the snow code hears of every block update and can restyle the sky.
 * Block updates are forwarded before vanilla handles them. Sky flashes are dropped while
 * SnowClient reports snow around. The sky color, cloud color and sky darkening that vanilla
 * computed are each passed through SnowSky, which takes the vanilla value and returns the one
 * actually used.
 */
package com.galtaria.hoarfrost.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.galtaria.hoarfrost.client.SnowClient;
import com.galtaria.hoarfrost.client.render.SnowSky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
abstract class ClientLevelMixin {
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void hoarfrost$blockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // Runs at HEAD, so the snow code receives both the old and the new state before vanilla's
        // own update handling runs.
        SnowClient.onBlockChanged((ClientLevel) (Object) this, pos, oldState, newState);
    }

    @Inject(method = "setSkyFlashTime", at = @At("HEAD"), cancellable = true)
    private void hoarfrost$noFlashInSnow(int time, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method, so no flash time is stored at all.
        if (SnowClient.snowyAround()) ci.cancel();
    }

    @ModifyReturnValue(method = "getSkyColor", at = @At("RETURN"))
    private Vec3 hoarfrost$snowySky(Vec3 color, Vec3 pos, float partialTick) {
        return SnowSky.skyColor(color, partialTick);
    }

    @ModifyReturnValue(method = "getCloudColor", at = @At("RETURN"))
    private Vec3 hoarfrost$snowyClouds(Vec3 color, float partialTick) {
        return SnowSky.cloudColor(color, partialTick);
    }

    @ModifyReturnValue(method = "getSkyDarken", at = @At("RETURN"))
    private float hoarfrost$snowyDaylight(float darken, float partialTick) {
        return SnowSky.skyDarken((ClientLevel) (Object) this, darken, partialTick);
    }
}
