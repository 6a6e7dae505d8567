/*
 * Reads wind direction and strength from an optional wind mod through method handles, and turns
 * them into a unit direction plus a strength scale for the snow. Each side looks up its handles on
 * first use, caches them and calls them with invokeExact. Any lookup or call failure sets that
 * side's broken flag, so from then on it returns false and callers fall back to their own wind.
 * readClient also honours a client config switch, and readServer takes a per-level snapshot that
 * may be null. Both end in fill(), which divides the strength by the usual strength for the
 * current rain and thunder.
 */
package com.galtaria.hoarfrost.compat;

import com.mojang.logging.LogUtils;
import com.galtaria.hoarfrost.ClientConfig;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Living Wind: the sky's wind, where it is playing.
 *
 * The API is read through {@link MethodHandle}s rather than bound at compile time, because the
 * mod is optional: with the mod absent {@link #loaded} is false and the snow keeps its own wind,
 * and an API that cannot be found or read is treated like the mod being absent, once, with one
 * log line.
 */
public final class LivingWind {

    public static final String MOD_ID = "livingwind";

    /**
     * Resolved with Class.forName on first use; a missing class marks that side broken.
     */
    private static final String CLIENT_API = "com.macatmovie.livingwind.api.ClientWindApi";
    private static final String SERVER_API = "com.macatmovie.livingwind.api.WindApi";
    private static final String SNAPSHOT = "com.macatmovie.livingwind.wind.WindSnapshot";

    /* The usual wind strength in clear weather, and what rain and thunder add to it. */
    private static final float CLEAR = 0.34f;
    /**
     * Full rain adds RAIN and full thunder adds THUNDER on top of CLEAR, so a thunderstorm with
     * full rain expects 0.34 + 0.31 + 0.57 = 1.22.
     */
    private static final float RAIN = 0.31f;
    private static final float THUNDER = 0.57f;

    /**
     * Bounds for the strength scale written to out[2].
     */
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 2.0f;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Null until first asked. */
    private static Boolean loaded;
    /** A broken API fails once, not once per frame. */
    private static volatile boolean clientBroken;
    /**
     * The client and server flags are separate, so a failure on one side leaves the other side
     * reading.
     */
    private static volatile boolean serverBroken;

    /**
     * Found once and reused; null until the first successful lookup on each side.
     */
    private static MethodHandle hasWindState;
    private static MethodHandle clientStrength;
    private static MethodHandle clientDirection;
    private static MethodHandle snapshot;
    private static MethodHandle snapshotStrength;
    private static MethodHandle snapshotDirection;

    private LivingWind() {
    }

    /** Whether Living Wind is installed at all. */
    public static boolean loaded() {
        // The answer is cached after the first call, so a ModList that was still null at that
        // moment stays counted as absent.
        if (loaded == null) {
            ModList mods = ModList.get();
            loaded = mods != null && mods.isLoaded(MOD_ID);
        }
        return loaded;
    }

    /**
     * The wind on the client: {dx, dz, scale} in {@code out}. Returns false when Living Wind is
     * absent, disabled, has no wind state, or cannot be read.
     */
    public static boolean readClient(float rain, float thunder, float[] out) {
        // The checks run in this order, so findClientApi only runs when the mod is installed and
        // the config switch is on.
        if (clientBroken || !loaded() || !ClientConfig.LIVING_WIND.get() || !findClientApi()) {
            return false;
        }
        try {
            // invokeExact needs the call site to match the handle's type exactly, hence the casts
            // to boolean and float.
            if (!(boolean) hasWindState.invokeExact()) {
                return false;
            }
            return fill((float) clientStrength.invokeExact(),
                    (float) clientDirection.invokeExact(), rain, thunder, out);
        } catch (Throwable t) {
            // Throwable is caught because invokeExact declares it; after this the client side
            // never reads again.
            clientBroken = true;
            LOGGER.warn("Reading the wind of Living Wind failed; the snow keeps its own wind", t);
            return false;
        }
    }

    /** The same read for a server level. */
    public static boolean readServer(ServerLevel level, float rain, float thunder, float[] out) {
        if (serverBroken || !loaded() || !findServerApi()) {
            return false;
        }
        try {
            // snapshot was adapted to return Object, so this exact invocation matches it; a null
            // snapshot means no wind for that level and does not mark the server side broken.
            Object wind = snapshot.invokeExact(level);
            if (wind == null) {
                return false;
            }
            return fill((float) snapshotStrength.invokeExact(wind),
                    (float) snapshotDirection.invokeExact(wind), rain, thunder, out);
        } catch (Throwable t) {
            serverBroken = true;
            LOGGER.warn("Reading the wind of Living Wind failed; snowdrifts keep their own wind", t);
            return false;
        }
    }

    /** The strength the wind usually has in this weather; a wind this strong scales to 1. */
    public static float usualStrength(float rain, float thunder) {
        // Clear weather expects 0.34, so a read strength of 0.68 in clear weather scales to 2.0
        // and 0.17 scales to 0.5.
        return CLEAR + RAIN * rain + THUNDER * thunder;
    }

    /** Returns false when the values read are not finite. */
    private static boolean fill(float strength, float degrees, float rain, float thunder, float[] out) {
        if (!Float.isFinite(strength) || !Float.isFinite(degrees)) {
            return false;
        }
        // Degrees to a unit direction: x = -sin, z = +cos.
        float radians = degrees * Mth.DEG_TO_RAD;
        // 0 degrees gives (0, 1), pointing along +z, and 90 degrees gives (-1, 0).
        out[0] = -Mth.sin(radians);
        out[1] = Mth.cos(radians);
        // Clamped to 0.3..2.0, so a strength of 0 still yields 0.3 and no wind more than doubles
        // the scale.
        out[2] = Mth.clamp(strength / usualStrength(rain, thunder), MIN_SCALE, MAX_SCALE);
        return true;
    }

    private static boolean findClientApi() {
        // clientDirection is assigned last, so non-null means all three handles were found.
        if (clientDirection != null) {
            return true;
        }
        try {
            Class<?> api = Class.forName(CLIENT_API);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            hasWindState = lookup.findStatic(api, "hasWindState", MethodType.methodType(boolean.class));
            clientStrength = lookup.findStatic(api, "globalStrength", MethodType.methodType(float.class));
            clientDirection = lookup.findStatic(api, "directionDegrees", MethodType.methodType(float.class));
            LOGGER.info("The snow blows with the wind of Living Wind");
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            clientBroken = true;
            LOGGER.warn("Living Wind is installed, but its wind could not be found; the snow keeps its own wind", e);
            return false;
        }
    }

    private static boolean findServerApi() {
        // As on the client, snapshotDirection is assigned last, so non-null means all three
        // handles are ready.
        if (snapshotDirection != null) {
            return true;
        }
        try {
            Class<?> api = Class.forName(SERVER_API);
            Class<?> record = Class.forName(SNAPSHOT);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Typed to Object, since the snapshot class is only known at run time.
            snapshot = lookup.findStatic(api, "get", MethodType.methodType(record, ServerLevel.class))
                    .asType(MethodType.methodType(Object.class, ServerLevel.class));
            // asType widens the receiver to Object, so the handle accepts the Object that snapshot
            // returns.
            snapshotStrength = lookup.findVirtual(record, "strength", MethodType.methodType(float.class))
                    .asType(MethodType.methodType(float.class, Object.class));
            snapshotDirection = lookup.findVirtual(record, "directionDegrees", MethodType.methodType(float.class))
                    .asType(MethodType.methodType(float.class, Object.class));
            LOGGER.info("Snowdrifts follow the wind of Living Wind");
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            serverBroken = true;
            LOGGER.warn("Living Wind is installed, but its wind could not be found; snowdrifts keep their own wind", e);
            return false;
        }
    }
}
