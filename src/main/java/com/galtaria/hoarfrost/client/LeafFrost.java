/*
 * Adds snow to leaf blocks on the client in two separate ways. When models are baked, each leaf
 * block state's model is wrapped in a SnowyLeavesModel built with two snow sprites. When block
 * colors are registered, each tinted leaf block's color handler is replaced by one that lightens
 * the original color where DistantHorizonsTint applies. Both paths consult enabled, and rebuild
 * re-meshes loaded chunks so that changes become visible.
 */
package com.galtaria.hoarfrost.client;

import com.galtaria.hoarfrost.ClientConfig;
import com.galtaria.hoarfrost.Hoarfrost;
import com.galtaria.hoarfrost.client.compat.DistantHorizonsTint;
import com.galtaria.hoarfrost.client.render.SnowyLeavesModel;
import com.galtaria.hoarfrost.mixin.BlockColorsAccessor;
import com.galtaria.hoarfrost.world.LeafSnow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Snowy leaves: wraps every leaf block's model with a snow-topped one, and whitens leaf tints
 * where Distant Horizons handles the tinting.
 */
public final class LeafFrost {

    /** Strongest whitening applied to leaves tinted through Distant Horizons. */
    private static final float DISTANT_FROST = 0.55F;

    private LeafFrost() {
    }

    private static boolean enabled() {
        // Returns false until the client config has loaded, so the setting is never read from an
        // unloaded spec.
        return ClientConfig.SPEC.isLoaded() && ClientConfig.SNOWY_LEAVES.get();
    }

    static void onRegisterResolvers(RegisterColorHandlersEvent.ColorResolvers event) {
        event.register(LeafSnow.SNOWY);
    }

    static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        var top = event.getTextureGetter().apply(
                new Material(InventoryMenu.BLOCK_ATLAS, Hoarfrost.id("block/leaf_snow_top")));
        var side = event.getTextureGetter().apply(
                new Material(InventoryMenu.BLOCK_ATLAS, Hoarfrost.id("block/leaf_snow_side")));

        var models = event.getModels();
        for (var block : BuiltInRegistries.BLOCK) {
            if (!(block instanceof LeavesBlock)) continue;
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                var location = BlockModelShaper.stateToModelLocation(state);
                var model = models.get(location);
                // Skip states without a model and ones already wrapped.
                if (model == null || model instanceof SnowyLeavesModel) continue;
                // enabled is passed as a method reference, so the model can read the setting when
                // it calls it instead of reading it once at bake time.
                models.put(location, new SnowyLeavesModel(model, top, side, LeafFrost::enabled));
            }
        }
    }

    static void onRegisterColors(RegisterColorHandlersEvent.Block event) {
        // The accessor exposes the existing block-to-handler map, so each wrapper can delegate to
        // the handler it replaces.
        var accessor = (BlockColorsAccessor) event.getBlockColors();

        for (var block : BuiltInRegistries.BLOCK) {
            if (!(block instanceof LeavesBlock)) continue;
            // Only leaves that already have a tint are wrapped.
            var original = accessor.hoarfrost$colors().get(block);
            if (original == null) continue;
            // Each lambda captures its own block's handler, so the whitening is layered on top of
            // that block's usual color.
            event.register((state, level, pos, tintIndex) -> {
                int color = original.getColor(state, level, pos, tintIndex);
                // Calls without a level or position keep their color.
                if (level == null || pos == null || color == -1) return color;
                if (!DistantHorizonsTint.handles(level) || !enabled()) return color;
                // The snowiness is scaled so that the strongest whitening is 0.55; a value of zero
                // or less returns the color unchanged.
                float k = DistantHorizonsTint.snowy(level, 0.15F) * DISTANT_FROST;
                return k <= 0 ? color : whiten(color, k);
            }, block);
        }
    }

    /** Re-meshes the loaded chunks. */
    static void rebuild() {
        var mc = Minecraft.getInstance();
        // Skipped when no renderer or level is present, since there are then no chunks to re-mesh.
        if (mc.levelRenderer != null && mc.level != null) mc.levelRenderer.allChanged();
    }

    /** Moves each color channel toward white by the fraction {@code k}, keeping alpha. */
    private static int whiten(int color, float k) {
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        r += (int) ((255 - r) * k);
        g += (int) ((255 - g) * k);
        b += (int) ((255 - b) * k);
        // Example: 0x80FF8040 with k 0.5 keeps red at 255, raises green from 128 to 191 and blue
        // from 64 to 159, and keeps alpha at 0x80.
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

}
