/*
 * Gathers the client's weather once per tick and serves it to readers through static getters. Each
 * tick resamples nearby snowy land, derives the world snow amount from rain and the fair-weather
 * schedule, and picks a target kind: a fresh server report first, then the local schedule. It then
 * eases the shared SnowConditions toward that kind, advances the wind, and reads the gust and sky
 * view at the camera. All state is static and changes only through tick, onServerSync and reset,
 * so readers always see the last completed tick.
 */
package com.galtaria.hoarfrost.client;

import com.galtaria.hoarfrost.Config;
import com.galtaria.hoarfrost.compat.Climate;
import com.galtaria.hoarfrost.compat.LivingWind;
import com.galtaria.hoarfrost.weather.SnowConditions;
import com.galtaria.hoarfrost.weather.SnowKind;
import com.galtaria.hoarfrost.weather.SnowSchedule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Every weather signal that client systems read - snow amount, storm kind, wind field,
 * gust factor, sky-view - published in one place and advanced in one order.
 *
 * <p>The server's kind report is short-lived. Outside an active report window, the client
 * uses its own schedule to pick the kind.
 */
public final class ClientWeather {
    /** How long, in ticks, a server kind report stays valid. */
    private static final int SERVER_TIMEOUT = 200;

    /** Per-tick blend rate toward the target kind's conditions. */
    private static final float BLEND = 0.006F;

    /**
     * The single instance returned by conditions(); it is changed in place every tick, so holders
     * of the reference see updates without fetching it again.
     */
    private static final SnowConditions CONDITIONS = new SnowConditions();
    private static final float[] OUTER_WIND = new float[3];

    private static long ticks;
    /**
     * Long.MIN_VALUE marks that no report has arrived since startup or the last reset.
     */
    private static long lastSync = Long.MIN_VALUE;
    /**
     * -1 means no kind was reported; targetKind ignores negative values.
     */
    private static int serverKind = -1;
    private static boolean initialized;

    private static SnowKind kind = SnowKind.SNOW;
    private static float worldSnow;
    private static float snow;
    private static float presence;
    private static float presenceTarget;
    private static float skyView = 1F;
    private static float previousSkyView = 1F;
    private static float gust = 1F;

    private ClientWeather() {
    }

    /**
     * Stamps the report with the current tick count, so a report at tick 100 stays authoritative
     * through tick 299.
     */
    public static void onServerSync(int kindOrdinal) {
        serverKind = kindOrdinal;
        lastSync = ticks;
    }

    /**
     * Leaves ticks, kind and the sky view untouched; clearing initialized makes the next tick snap
     * the conditions and set presence straight to its target.
     */
    public static void reset() {
        initialized = false;
        lastSync = Long.MIN_VALUE;
        serverKind = -1;
        snow = 0F;
        worldSnow = 0F;
        presenceTarget = 0F;
        presence = 0F;
    }

    /**
     * Whether the server is currently supplying snow kinds. When false, clients use their own
     * schedule.
     */
    public static boolean syncedWithServer() {
        // The sentinel test must come first, because ticks minus Long.MIN_VALUE overflows to a
        // negative number that would otherwise pass as fresh.
        return lastSync != Long.MIN_VALUE && ticks - lastSync < SERVER_TIMEOUT;
    }

    /** The resolved conditions (kind, storm, snow, wind field). */
    public static SnowConditions conditions() {
        return CONDITIONS;
    }

    public static void tick(ClientLevel level, Vec3 camera) {
        ticks++;

        // Resample the land every ten ticks, and on the first tick.
        if (ticks % 10 == 1 || !initialized) {
            // ticks is incremented before this test, so sampling runs on ticks 1, 11, 21 and so
            // on; the initialized check adds a survey right after a reset.
            surveyLand(level, camera);
        }
        // Presence moves at most 0.02 per tick: from 0.5 toward 0.6 it becomes 0.52, and a full
        // swing from 0 to 1 takes 50 ticks.
        presence = initialized ? presence + Math.clamp(presenceTarget - presence, -0.02F, 0.02F) : presenceTarget;

        float rain = level.getRainLevel(1F);
        int clearSpells = Config.clearSpells();
        float fair = clearSpells >= 100 ? 0F : SnowSchedule.fairLevel(level.getGameTime(), clearSpells);
        // Rain counts fully and the fair level fills the rest: rain 0.4 with fair 0.5 gives 0.4 +
        // 0.6 × 0.5 = 0.7.
        worldSnow = rain + (1F - rain) * fair;
        snow = worldSnow * presence;

        // Reported kinds win, then the client's own schedule.
        SnowKind target = targetKind(level, rain, clearSpells);
        if (target != null) {
            kind = target;
        }

        if (!initialized) {
            initialized = true;
            CONDITIONS.snapTo(kind);
        } else {
            CONDITIONS.blendTo(kind, BLEND);
        }
        // Assigned after the snap or blend, so the conditions carry this tick's world amount,
        // unscaled by presence.
        CONDITIONS.snow = worldSnow;

        // Follow Living Wind's field when it reports one; otherwise the conditions use their own.
        boolean outer = LivingWind.readClient(worldSnow, level.getThunderLevel(1F), OUTER_WIND);
        CONDITIONS.advanceWind(level.getGameTime(), worldSnow, outer ? OUTER_WIND : null);

        // Read after advanceWind so the gust reflects this tick's wind.
        gust = CONDITIONS.gustAt(camera.x, camera.z);
        tickSkyView(level);
    }

    /** Samples a 5x5 grid of surface columns, 12 blocks apart, around the camera. */
    private static void surveyLand(ClientLevel level, Vec3 camera) {
        var pos = new BlockPos.MutableBlockPos();
        int snowy = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = Mth.floor(camera.x) + dx * 12;
                int z = Mth.floor(camera.z) + dz * 12;
                pos.set(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
                if (Climate.snowsAt(level, pos)) snowy++;
            }
        }
        // Each snowy column adds 1/25, so 10 snowy columns give 0.4.
        presenceTarget = snowy / 25F;
    }

    /**
     * How open the camera's surroundings are: 0 in caves and under cover, 1 in the open.
     * Interpolated between ticks.
     */
    private static void tickSkyView(ClientLevel level) {
        previousSkyView = skyView;
        var at = Minecraft.getInstance().gameRenderer.getMainCamera().getBlockPosition();
        int light = level.getBrightness(LightLayer.SKY, at);
        // Sky light 1..15 mapped to 0..1, then squared.
        float target = Mth.clamp((light - 1) / 14F, 0F, 1F);
        // Light 8 maps to 0.5, which squares to 0.25; starting from 1, the view then closes 15% of
        // the gap per tick and reaches 0.8875.
        skyView = skyView + (target * target - skyView) * 0.15F;
    }

    public static float skyView(float partialTick) {
        return Mth.lerp(partialTick, previousSkyView, skyView);
    }

    /**
     * The target kind: the server's report while fresh, otherwise the client's own schedule;
     * null keeps the current kind.
     */
    private static SnowKind targetKind(ClientLevel level, float rain, int clearSpells) {
        // The report wins only while fresh and non-negative.
        if (syncedWithServer() && serverKind >= 0) {
            return SnowKind.byOrdinal(serverKind);
        }
        if (rain <= 0F) {
            // Without rain, the fair-weather schedule decides.
            return clearSpells >= 100 ? null : SnowSchedule.fairKind(level.getGameTime(), clearSpells);
        }
        // While synced, the server owns storm kinds.
        if (syncedWithServer()) {
            // Rain with a fresh sync but no usable report keeps the last kind rather than letting
            // the local schedule override the server.
            return null;
        }
        // Thunder above half strength becomes the storm flag, and the configured weights are
        // adjusted for winter before the schedule picks.
        return SnowSchedule.naturalKind(level.getGameTime(), level.getThunderLevel(1F) > 0.5F,
                Config.thunderBlizzard(), SnowSchedule.seasonWeights(Config.kindWeights(), Climate.winter(level)));
    }

    public static SnowKind kind() {
        return kind;
    }

    /** The world snow amount scaled by the local snow presence. */
    public static float snow() {
        return snow;
    }

    /** The world-level snow amount, regardless of the land nearby. */
    public static float worldSnow() {
        return worldSnow;
    }

    /** The share of nearby land where snow falls, eased toward its target by at most 0.02 per tick. */
    public static float presence() {
        return presence;
    }

    /** The gust factor at the camera. */
    public static float gust() {
        return gust;
    }
}
