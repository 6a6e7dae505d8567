package com.galtaria.hoarfrost.client.render;

import com.galtaria.hoarfrost.ClientConfig;
import com.galtaria.hoarfrost.client.ClientWeather;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class SnowSky {
    private SnowSky() {}

    private static boolean enabled() {
        return ClientConfig.BRIGHT_SKY.get();
    }

    /**
     * The weights sum to 1, so a grey of level l has luma l.
     */
    private static float luma(double r, double g, double b) {
        return (float) (0.3 * r + 0.59 * g + 0.11 * b);
    }

    /**
     * Factor that undoes the rain/thunder dimming, given how much each of them removes at full
     * strength. The result is floored at 0.2 kept brightness before inverting.
     */
    private static float restore(ClientLevel level, float pt, float rain, float thunder) {
        float rainLevel = level.getRainLevel(pt);
        float thunderLevel = level.getThunderLevel(pt);
        // Example: rain removing 0.5 at full rain level gives dim 0.5, so at full presence the
        // factor is 2. The 0.2 floor caps it at 5, and zero presence gives 1.
        float dim = (1f - rain * rainLevel) * (1f - thunder * thunderLevel);
        // the restore eases in and out with the snow presence
        float blend = ClientWeather.presence();
        float residual = Mth.lerp(blend, 1f, Math.max(0.2f, dim));
        return 1f / residual;
    }

    /** Overcast factor from the visibility: 0 at 140 and above, 1 at 20 and below, eased in. */
    private static float overcast() {
        // Example: visibility 80 gives k 0.5 and a result of 0.25.
        float k = Mth.clamp((140f - ClientWeather.conditions().visibility) / 120f, 0f, 1f);
        return k * k;
    }

    /**
     * Inverts a weather grey of the form {@code c * m + luma(c) * tint * (1 - m)} with
     * {@code m = 1 - level * from}, clamped to [0, 1]. Returns the color unchanged when there is
     * nothing to undo.
     */
    private static Vec3 ungrey(Vec3 color, float level, float from, float tint) {
        float grey = 1f - level * from;
        // Also keeps the division by grey below finite.
        if (level <= 0f || grey <= 0f) {
            return color;
        }
        // The luma of the mixed color is luma(c) times this gain, so dividing recovers the
        // luminance of the ungreyed color.
        float gain = grey + tint * (1f - grey);
        float l = luma(color.x, color.y, color.z) / gain;
        double r = (color.x - l * tint * (1f - grey)) / grey;
        double g = (color.y - l * tint * (1f - grey)) / grey;
        double b = (color.z - l * tint * (1f - grey)) / grey;
        return new Vec3(Math.clamp(r, 0, 1), Math.clamp(g, 0, 1), Math.clamp(b, 0, 1));
    }

    /**
     * Sky color: removes the rain/thunder grey in step with the snow presence, then pulls toward a
     * cool grey of the same luminance as snow and overcast grow.
     */
    public static Vec3 skyColor(Vec3 color, float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        float presence = ClientWeather.presence();
        if (!enabled() || level == null || presence <= 0f) {
            return color;
        }
        // thunder grey is undone first, then rain grey
        Vec3 clear = ungrey(ungrey(color, level.getThunderLevel(pt), 0.75f, 0.2f),
                level.getRainLevel(pt), 0.75f, 0.6f);
        // With partial presence, only part of the grey is removed.
        Vec3 brightened = color.lerp(clear, presence);

        float cover = ClientWeather.snow() * overcast();
        float strength = 0.6f * cover;
        if (strength <= 0f) {
            return brightened;
        }
        // The target is 0.95 of the luminance, tinted slightly blue.
        float l = Math.min(1f, luma(clear.x, clear.y, clear.z) * 0.95f);
        return brightened.lerp(new Vec3(l * 0.86f, l * 0.93f, l * 1.04f), strength);
    }

    /**
     * Cloud color: pulls toward a daylight-dependent white with the snow presence, then toward a
     * slightly blue grey as snow and overcast grow.
     */
    public static Vec3 cloudColor(Vec3 raw, float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        float presence = ClientWeather.presence();
        if (!enabled() || level == null || presence <= 0f) {
            return raw;
        }
        // 1 at time of day 0, falling to 0 once the cosine is at or below -0.25. The cloud white
        // never drops below 0.10 for red and green, 0.15 for blue.
        float daylight = Mth.clamp(Mth.cos(level.getTimeOfDay(pt) * Mth.TWO_PI) * 2f + 0.5f, 0f, 1f);
        Vec3 brightenedCloud = new Vec3(daylight * 0.90f + 0.10f, daylight * 0.90f + 0.10f, daylight * 0.85f + 0.15f);
        Vec3 lit = raw.lerp(brightenedCloud, presence);
        float cover = ClientWeather.snow() * overcast();
        float strength = 0.7f * cover;
        if (strength <= 0f) {
            return lit;
        }
        float l = Math.min(1f, luma(brightenedCloud.x, brightenedCloud.y, brightenedCloud.z) * 0.85f);
        return lit.lerp(new Vec3(l * 0.95f, l * 0.97f, l), strength);
    }

    /**
     * Sky darken: undoes the rain/thunder share of the darkening in step with the snow presence,
     * and never goes below {@code 0.2 + 0.06 * presence}.
     */
    public static float skyDarken(ClientLevel level, float darken, float pt) {
        float presence = ClientWeather.presence();
        if (!enabled() || presence <= 0f) {
            return darken;
        }
        // rain and thunder each remove up to 5/16 of the brightness above the 0.2 floor
        float rain = level.getRainLevel(pt);
        float thunder = level.getThunderLevel(pt);
        // Example: full rain and no thunder give 11/16 = 0.6875.
        float extinction = (1f - rain * 5f / 16f) * (1f - thunder * 5f / 16f);
        float target = darken;
        // Skipped when rain and thunder barely dim or nearly black out, which also keeps the
        // division finite.
        if (extinction > 0.01f && extinction < 0.999f) {
            // darken is mapped from [0.2, 1] to [0, 1], then divided by the extinction to undo it.
            float s = (darken - 0.2f) / 0.8f;
            float rainLight = Mth.clamp(s / extinction * (1f - rain * 0.1f * overcast()), 0f, 1f);
            float rainDark = 0.2f + 0.8f * rainLight;
            // Only brightens; heavy overcast cuts the blend weight by up to a quarter.
            target = Mth.lerp(presence * (1f - 0.25f * overcast()), darken, Math.max(darken, rainDark));
        }
        // Example: at full presence the floor is 0.26.
        return Math.max(target, 0.2f + 0.06f * presence);
    }

    /**
     * Fog color: undoes part of the rain/thunder dimming (when the bright sky is enabled), then
     * pulls toward a cool grey of the same luminance as snow, sky view and the fog setting allow.
     * Returns null when there is no level or no snow presence.
     */
    public static float[] fogColor(float r, float g, float b, float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || ClientWeather.presence() <= 0f) {
            return null;
        }
        // Assumes rain and thunder each remove half; channels are capped at 1.
        float back = enabled() ? restore(level, pt, 0.5f, 0.5f) : 1f;
        r = Math.min(1f, r * back);
        g = Math.min(1f, g * back);
        b = Math.min(1f, b * back);
        // Fog settings above 1 add no more tint.
        float strength = ClientWeather.snow() * ClientWeather.skyView(pt)
                * (float) Math.min(1.0, ClientConfig.FOG.get());
        if (strength <= 0f) {
            return new float[]{r, g, b};
        }
        // nudge the hue toward a cool grey at the same luminance
        float l = Math.min(1f, luma(r, g, b) * 0.95f);
        // Example: full snow, sky view and fog give 0.1125 with no overcast and 0.45 with full
        // overcast.
        strength = strength * 0.45f * (0.25f + 0.75f * overcast());
        r = Mth.lerp(strength, r, l * 0.84f);
        g = Mth.lerp(strength, g, l * 0.92f);
        b = Mth.lerp(strength, b, Math.min(1f, l * 1.05f));
        return new float[]{r, g, b};
    }

}
