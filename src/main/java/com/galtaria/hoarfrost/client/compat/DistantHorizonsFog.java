package com.galtaria.hoarfrost.client.compat;

import com.galtaria.hoarfrost.Hoarfrost;
import com.galtaria.hoarfrost.client.render.SnowFog;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiFogFalloff;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeFogRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiMutableFogRenderParam;

import java.awt.Color;

import net.minecraft.util.Mth;

/** Steps Distant Horizons' far fog toward the snowy haze, so its terrain fades into the same colour as the
 * real chunks. */
public final class DistantHorizonsFog {

    /**
     * Set on the first failed read and never cleared. From then on lodDistance always answers 0,
     * which turns off both the fog step and the haze handoff.
     */
    private static boolean broken;

    private DistantHorizonsFog() {}

    /** Installs the hook and takes over the land's haze; call only when DH is loaded. */
    public static void register() {
        // SnowFog asks this supplier for the Distant Horizons render distance; 0 means Distant
        // Horizons draws nothing.
        SnowFog.setDistantLand(DistantHorizonsFog::lodDistance);
        DhApi.events.bind(DhApiBeforeFogRenderEvent.class, new DhApiBeforeFogRenderEvent() {
            @Override
            public void beforeRender(DhApiCancelableEventParam<EventParam> event) {
                apply(event.value.getFogRenderParam());
            }
        });
    }

    /** Distant Horizons' own render distance in blocks, or 0 when it renders nothing. */
    private static int lodDistance() {
        if (broken) return 0;
        try {
            IDhApiConfig config = DhApi.Delayed.configs;
            if (config == null || !Boolean.TRUE.equals(config.graphics().renderingEnabled().getValue())) return 0;
            Integer chunks = config.graphics().chunkRenderDistance().getValue();
            // Negative values clamp to 0. For example, 128 chunks gives 2048 blocks.
            return chunks == null ? 0 : Math.max(0, chunks) * 16;
        } catch (RuntimeException | LinkageError broke) {
            broken = true;
            Hoarfrost.LOGGER.warn("Distant Horizons' render distance could not be read; the snowy haze stays on the vanilla chunks", broke);
            return 0;
        }
    }

    private static void apply(DhApiMutableFogRenderParam fog) {
        float k = SnowFog.strength();
        if (k <= 0F) return;
        int distance = lodDistance();
        // With no strength or no distance, Distant Horizons' fog is left exactly as it was.
        if (distance <= 0) return;
        float near = SnowFog.near();
        float far = SnowFog.far();
        float seam = SnowFog.seam();
        if (seam > near && seam < far) {
            // Pull the linear start in so the fog at the seam matches the smoothstep thickness there.
            float t = (seam - near) / (far - near);
            float thickness = t * t * (3F - 2F * t);
            // This solves the linear ramp so that it reaches the smoothstep thickness at the seam.
            // For example, with near 0, far 100 and seam 25: t = 0.25, thickness ≈ 0.156, near ≈
            // 11.1. The thickness stays below 1 here, so the division is never by zero.
            near = Math.max(0F, (seam - thickness * far) / (1F - thickness));
        }
        // These are fractions of the Distant Horizons distance. For example, far 512 over 2048
        // gives an end of 0.25.
        float start = near / distance;
        float end = far / distance;
        // Only ever thicken: never step the player's own nearer fog back.
        if (end >= fog.getFarFogEndPercent()) return;
        fog.setFarFogStartPercent(start);
        fog.setFarFogEndPercent(end);
        // Linear falloff, reaching full thickness at the far end.
        fog.setFarFogFalloff(EDhApiFogFalloff.LINEAR);
        fog.setFarFogMinThickness(0F);
        fog.setFarFogMaxThickness(1F);

        // Blend DH's fog colour toward the snowy haze's, keeping its alpha.
        Color own = fog.getFogColor();
        // Strength above 1 still gives at most a full blend to the haze colour.
        float mix = Math.min(1F, k);
        if (own != null) {
            fog.setFogColor(new Color(
                    Mth.clamp(Mth.lerp(mix, own.getRed() / 255F, SnowFog.red()), 0F, 1F),
                    Mth.clamp(Mth.lerp(mix, own.getGreen() / 255F, SnowFog.green()), 0F, 1F),
                    Mth.clamp(Mth.lerp(mix, own.getBlue() / 255F, SnowFog.blue()), 0F, 1F),
                    own.getAlpha() / 255F));
        }
    }
}
