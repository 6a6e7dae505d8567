/*
 * Client-only entry point that wires the mod's client hooks onto the mod event bus when it is
 * constructed. It registers the config screen, refreshes on config events, resets sound state when
 * the sound engine loads, wraps leaf models and colors, and registers an optional fog bridge.
 */
package com.galtaria.hoarfrost.client;

import com.galtaria.hoarfrost.client.compat.DistantHorizonsFog;
import com.galtaria.hoarfrost.client.sound.Hush;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "hoarfrost", dist = Dist.CLIENT)
public final class HoarfrostClient {
    public HoarfrostClient(IEventBus modBus, ModContainer container) {
        // Uses the built-in screen generated from the registered config specs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        // Refresh on config load and reload.
        modBus.addListener((ModConfigEvent.Reloading event) -> SnowClient.onConfigChanged());
        // Both the first load and every reload run the same refresh, so SnowClient.onConfigChanged
        // is called more than once per session.
        modBus.addListener((ModConfigEvent.Loading event) -> SnowClient.onConfigChanged());
        // Resync sound state whenever the sound engine loads.
        modBus.addListener((SoundEngineLoadEvent event) -> Hush.reset());

        // After everyone else, so the wrapped leaf colors are the final ones.
        modBus.addListener(EventPriority.LOWEST, LeafFrost::onRegisterColors);
        // Registers LeafSnow.SNOWY as a color resolver, apart from the model wrapping below.
        modBus.addListener(LeafFrost::onRegisterResolvers);
        modBus.addListener(LeafFrost::onModifyBakingResult);

        // Only touch the bridge when Distant Horizons is present.
        if (ModList.get().isLoaded("distanthorizons")) DistantHorizonsFog.register();
    }
}
