/*
 * Hands every explosion the client hears of to the snow code, which blasts the cover, the powder
 * and the flakes away from it. The client learns of an explosion only from this packet. TAIL runs
 * once vanilla has handled it, on the client thread.
 */
package com.galtaria.hoarfrost.mixin;

import com.galtaria.hoarfrost.client.SnowClient;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {
    @Inject(method = "handleExplosion", at = @At("TAIL"))
    private void hoarfrost$blastSnow(ClientboundExplodePacket packet, CallbackInfo ci) {
        SnowClient.onExplosion(packet);
    }
}
