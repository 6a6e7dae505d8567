/*
 * Common entry point of the mod, constructed on both sides. It registers the two config specs and
 * the payload that carries the server's snow kind to the clients.
 */
package com.galtaria.hoarfrost;

import com.galtaria.hoarfrost.client.ClientWeather;
import com.galtaria.hoarfrost.network.SnowSyncPayload;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;

@Mod(Hoarfrost.MOD_ID)
public final class Hoarfrost {
    public static final String MOD_ID = "hoarfrost";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Hoarfrost(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // The handler only runs on a client, so the client class is never touched on a server.
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
                .playToClient(SnowSyncPayload.TYPE, SnowSyncPayload.STREAM_CODEC,
                        (payload, context) -> ClientWeather.onServerSync(payload.snowKind())));
    }

    /** The id hoarfrost:path. */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
