package com.galtaria.hoarfrost.event;

import com.galtaria.hoarfrost.Config;
import com.galtaria.hoarfrost.compat.Climate;
import com.galtaria.hoarfrost.compat.LivingWind;
import com.galtaria.hoarfrost.network.SnowSyncPayload;
import com.galtaria.hoarfrost.weather.SnowConditions;
import com.galtaria.hoarfrost.weather.SnowData;
import com.galtaria.hoarfrost.weather.SnowKind;
import com.galtaria.hoarfrost.world.DriftBuilder;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side snow events: ticks the per-dimension snow state, syncs it to
 * clients, builds wind drifts and suppresses natural lightning near players
 * standing in snowfall.
 */
@EventBusSubscriber(modid = "hoarfrost")
public final class SnowEvents {
    /** How often the current state is resent even without changes, in ticks (2 s). */
    private static final int SYNC_INTERVAL = 40;

    /**
     * Wind speed (blocks per tick) above which snow starts drifting; drifting
     * reaches full strength 0.25 above it.
     */
    private static final float DRIFT_WIND = 0.15f;

    /** Radius around the player in which drifts are built, in blocks. */
    private static final int DRIFT_RANGE = 40;

    /** Drift growth attempts per tick for one player at full drift strength. */
    private static final float DRIFT_ATTEMPTS = 8f;

    /** Natural lightning within this distance of a player in snowfall is cancelled. */
    private static final double SNOWY_THUNDER_RANGE = 192.0;

    /**
     * Weak keys let unloaded levels drop out. A stored null means "sent: no snow", which is
     * different from a missing key.
     */
    private static final Map<ServerLevel, SnowKind> LAST_SENT = new WeakHashMap<>();

    /**
     * One wind state per dimension, created on first use and kept between ticks.
     */
    private static final Map<ServerLevel, SnowConditions> WIND = new WeakHashMap<>();

    private SnowEvents() {
    }

    /**
     * Ticks the snow state, resends it on change or every {@link #SYNC_INTERVAL}
     * ticks, and builds drifts while snow falls.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Skips client levels and dimensions without weather.
        if (!(event.getLevel() instanceof ServerLevel level) || !SnowData.hasWeather(level)) {
            return;
        }

        SnowData data = SnowData.get(level);
        data.tick(level);
        SnowKind kind = data.currentKind(level);

        // containsKey is needed because get() returns null both for "never sent" and for "no
        // snow".
        boolean changed = !LAST_SENT.containsKey(level) || LAST_SENT.get(level) != kind;
        // Also resends every 40 ticks so clients recover from a missed packet.
        if (changed || level.getGameTime() % SYNC_INTERVAL == 0) {
            LAST_SENT.put(level, kind);
            PacketDistributor.sendToPlayersInDimension(level,
                    new SnowSyncPayload(kind == null ? -1 : kind.ordinal()));
        }

        // Wind is neither blended nor advanced on ticks without snow.
        if (kind == null) {
            return;
        }
        if (Config.value(Config.DRIFTS)) {
            buildDrifts(level, wind(level, kind));
        }
    }

    /**
     * Cancels natural lightning while it rains if any player within
     * {@link #SNOWY_THUNDER_RANGE} stands where snow falls.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only lightning without a causing player is treated as natural.
        if (!(event.getEntity() instanceof LightningBolt bolt) || bolt.getCause() != null) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level) || !level.isRaining()) {
            return;
        }

        for (ServerPlayer player : level.players()) {
            // Compares squared distances (192² = 36864) to avoid a square root.
            if (player.distanceToSqr(bolt) < SNOWY_THUNDER_RANGE * SNOWY_THUNDER_RANGE
                    && Climate.snowsAt(level, player.blockPosition().above())) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        sendTo(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        sendTo(event.getEntity());
    }

    private static void sendTo(Player player) {
        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.level() instanceof ServerLevel level) {
            // Dimensions without weather send -1 so the client drops any old state.
            SnowKind kind = SnowData.hasWeather(level)
                    ? SnowData.get(level).currentKind(level) : null;
            PacketDistributor.sendToPlayer(serverPlayer,
                    new SnowSyncPayload(kind == null ? -1 : kind.ordinal()));
        }
    }

    /**
     * Sends the current state to all players of a dimension — for the
     * commands changing the state outside the tick cycle.
     */
    public static void syncLevel(ServerLevel level) {
        // Callers are expected to have checked SnowData.hasWeather, as the commands do through
        // weatherLevel.
        SnowKind kind = SnowData.get(level).currentKind(level);
        // Recording the state here keeps the next tick from seeing a change and sending it again.
        LAST_SENT.put(level, kind);
        PacketDistributor.sendToPlayersInDimension(level,
                new SnowSyncPayload(kind == null ? -1 : kind.ordinal()));
    }

    /**
     * Current wind of a dimension: blends towards the target wind of the
     * given kind and advances it on every call; with {@code null} the wind
     * keeps advancing without a new target.
     */
    public static SnowConditions wind(ServerLevel level, SnowKind kind) {
        SnowConditions wind = WIND.computeIfAbsent(level, k -> new SnowConditions());
        if (kind != null) {
            // Moves 0.6% of the way towards the kind's target wind on each call.
            wind.blendTo(kind, 0.006f);
        }
        // Snowdrifts follow the wind of Living Wind where it reports one.
        float[] bearing = new float[3];
        boolean living = LivingWind.readServer(level, level.getRainLevel(1f), level.getThunderLevel(1f), bearing);
        wind.advanceWind(level.getGameTime(), level.getRainLevel(1f), living ? bearing : null);
        return wind;
    }

    private static void buildDrifts(ServerLevel level, SnowConditions wind) {
        // A wind speed of 0.275 gives (0.275 - 0.15) / 0.25 = 0.5, which is then scaled by the
        // configured drift speed.
        float strength = Mth.clamp((wind.windSpeed - DRIFT_WIND) / 0.25f, 0f, 1f)
                * Config.value(Config.DRIFT_SPEED).floatValue();
        if (strength <= 0f) {
            return;
        }

        int maxLayers = Config.value(Config.DRIFT_MAX_LAYERS);
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            // Fractional number of attempts: the remainder becomes the chance
            // of one extra attempt this tick.
            float attempts = DRIFT_ATTEMPTS * strength;
            // At strength 0.4 this is 3.2 attempts: 3 tries, with a 20% chance of a 4th.
            int tries = (int) attempts + (level.random.nextFloat() < attempts - (int) attempts ? 1 : 0);
            for (int i = 0; i < tries; i++) {
                // nextInt(81) - 40 gives offsets from -40 to 40 inclusive, a square around the
                // player rather than a circle.
                int x = player.getBlockX() + level.random.nextInt(DRIFT_RANGE * 2 + 1) - DRIFT_RANGE;
                int z = player.getBlockZ() + level.random.nextInt(DRIFT_RANGE * 2 + 1) - DRIFT_RANGE;
                DriftBuilder.grow(level, x, z, wind.windDirX, wind.windDirZ, maxLayers, false);
            }
        }
    }
}
