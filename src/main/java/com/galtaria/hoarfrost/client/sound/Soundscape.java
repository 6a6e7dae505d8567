/*
 * Mixes the client's weather into looping wind layers, travelling gust sounds and the snow hush,
 * once per tick. tick() surveys shelter every tenth tick to set outsideTarget and covered, and
 * eases outside toward that target. From these it derives one master volume and one muffle factor,
 * which feed every Layer and, through gusts(), every live GustSound. All state is static and
 * shared across calls, so tick() must run every client tick for the easing, the gust peak
 * detection and the cooldown to keep their timing. stopAll() silences everything and empties
 * GUSTS, but the easing and gust-detector fields keep their values.
 */
package com.galtaria.hoarfrost.client.sound;

import com.galtaria.hoarfrost.ClientConfig;
import com.galtaria.hoarfrost.client.ClientWeather;
import com.galtaria.hoarfrost.weather.SnowConditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Turns the client's weather into sound.
 *
 * Wind arrives in four layers -- a breeze, the wind itself, a storm, and a howl. Each layer plays
 * twice: once around the listener and once upwind. Gusts are separate sounds that travel past the
 * player, and the hush of falling snow is set here too.
 *
 * Shelter is surveyed every ten ticks rather than every tick.
 */
public final class Soundscape {

    /**
     * Shared by the layers' LoopSound voices, the gust timing and each new GustSound.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** Blocks scanned up from the player for a roof. */
    private static final int BURIED_SCAN = 6;
    /** Share of each layer's volume given to its upwind voice. */
    private static final float DIRECTED = 0.35f;

    private static final float BREEZE_GAIN = 1.0f;
    private static final float WIND_GAIN = 0.8f;
    private static final float STORM_GAIN = 0.85f;
    private static final float HOWL_GAIN = 0.7f;
    private static final float GUST_GAIN = 0.75f;

    private static final Layer BREEZE = new Layer(HoarfrostSounds.BREEZE);
    private static final Layer WIND = new Layer(HoarfrostSounds.WIND);
    private static final Layer STORM = new Layer(HoarfrostSounds.STORM);
    private static final Layer HOWL = new Layer(HoarfrostSounds.HOWL);
    private static final Layer[] LAYERS = {BREEZE, WIND, STORM, HOWL};

    /** Gust sounds that are playing now, to be steered and counted. */
    private static final List<GustSound> GUSTS = new ArrayList<>();

    /** How much of the weather reaches the player: 0 when buried, 1 in the open. */
    private static float outside = 1f;
    /**
     * Latest survey result; outside moves 10% of the way toward it each tick.
     */
    private static float outsideTarget = 1f;
    /** Whether something stands above the player's head. */
    private static boolean covered;

    /**
     * Gust strength sampled upwind on the previous detector run; together with rising it lets
     * gusts() spot a peak by comparing one sample with the next.
     */
    private static float upwindGust = 1f;
    private static boolean rising;
    /**
     * Ticks left before another gust may start; set to 40 to 99 after each gust.
     */
    private static int gustCooldown;
    private static int ticks;

    private Soundscape() {
    }

    /** Advances the soundscape by one tick. */
    public static void tick(ClientLevel level, Vec3 eye) {
        ticks++;
        // ticks starts at 0, so the first survey runs on the first tick and then on ticks 11, 21
        // and so on.
        if (ticks % 10 == 1) {
            survey(level, eye);
        }
        // Exponential easing: going from 0 toward a target of 1, outside is 0.1 after one tick and
        // about 0.65 after ten, so stepping indoors fades the weather rather than cutting it.
        outside += (outsideTarget - outside) * 0.1f;

        SnowConditions conditions = ClientWeather.conditions();
        float snow = ClientWeather.snow();

        // The hush of falling snow.
        float hush = (float) (double) ClientConfig.HUSH.get()
                * conditions.hush * snow * outside
                * (covered ? 0.4f : 1f);
        Hush.setWorld(hush);

        // Master wind volume: snow amount times exposure times the configured volume, halved under
        // a roof; every layer and gust scales from it.
        float volume = snow * outside * (float) (double) ClientConfig.WIND_VOLUME.get()
                * (covered ? 0.5f : 1f);
        // Under a roof the highs are muffled.
        float muffle = covered ? 0.22f : 1f;

        // The swell maps gust strength g through clamp(0.55 + 0.45g, 0.35, 1.5), so g = 1 gives 1
        // and g = 2 gives 1.45, and conditions.gustiness blends between 1 and that value.
        float gust = ClientWeather.gust();
        /* With no gustiness the swell stays at 1 and leaves the layers where the conditions put
         * them. */
        float swell = Mth.lerp(conditions.gustiness, 1f,
                Math.clamp(0.55f + 0.45f * gust, 0.35f, 1.5f));
        // The howl only builds as gusts pass 0.9: at g = 0.9 howling is 0.35, at g = 1.6 it is
        // about 1.19, floored at 0 and capped at 1.2.
        float howling = Math.clamp(0.35f + (gust - 0.9f) * 1.2f, 0f, 1.2f);

        // The wind layers sit ten blocks upwind of the listener, or to the east when it is calm.
        double towardX = conditions.windSpeed > 1e-4f ? -conditions.windDirX : 1.0;
        // Both components are minus the wind direction, so the voices sit on the side the wind
        // blows from.
        double towardZ = conditions.windSpeed > 1e-4f ? -conditions.windDirZ : 0.0;
        double ahead = 10.0;
        double aheadX = eye.x + towardX * ahead;
        double aheadZ = eye.z + towardZ * ahead;
        double aheadY = eye.y + 2.0;

        // The breeze uses lerp(0.5, 1, swell), the midpoint of 1 and swell, so it follows the
        // gusts half as strongly: a swell of 1.45 lifts it only to 1.225.
        BREEZE.drive(volume * conditions.breeze * BREEZE_GAIN * Mth.lerp(0.5f, 1f, swell),
                aheadX, aheadY, aheadZ, muffle);
        WIND.drive(volume * conditions.windSound * WIND_GAIN * swell,
                aheadX, aheadY, aheadZ, muffle);
        STORM.drive(volume * conditions.storm * STORM_GAIN * swell,
                aheadX, aheadY, aheadZ, muffle);
        // The howl follows howling instead of swell and is muffled a little more, at 0.9 of the
        // others' factor.
        HOWL.drive(volume * conditions.howl * HOWL_GAIN * howling,
                aheadX, aheadY, aheadZ, muffle * 0.9f);

        // Gusts receive the same volume and muffle as the layers, so they fade with shelter along
        // with them.
        gusts(eye, conditions, volume, muffle);
    }

    /**
     * Blow gusts past the player.
     *
     * A point upwind is watched; when its gust strength has been rising and then stops rising at a
     * strong enough peak, a gust sound may start there and travel downwind.
     */
    private static void gusts(Vec3 eye, SnowConditions conditions, float volume, float muffle) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        // Stopped gusts are pruned before the rest are updated, so GUSTS holds only live sounds
        // for hear() and for the count in debugSummary().
        GUSTS.removeIf(AbstractTickableSoundInstance::isStopped);
        for (GustSound gust : GUSTS) {
            gust.hear(volume, muffle);
        }
        // The cooldown counts down even on ticks that return early below.
        if (gustCooldown > 0) {
            gustCooldown--;
        }

        float gustLevel = conditions.gusts;
        // Returning here skips the update of rising and upwindGust at the end, so the detector
        // resumes from the values it saw before the pause.
        if (gustLevel <= 0.01f || volume < 0.02f) {
            return;
        }

        // Watch a point upwind, where a gust arrives first.
        double aheadX = eye.x - conditions.windDirX * 24.0;
        double aheadZ = eye.z - conditions.windDirZ * 24.0;
        // The sample point is 24 blocks against the wind, farther out than the 10-block layer
        // voices; only its change from tick to tick and its height above 1.2 matter.
        float wind = conditions.gustAt(aheadX, aheadZ);

        // Each detected peak starts a gust only with probability gustLevel, so conditions.gusts
        // of 0.3 voices about three peaks in ten.
        boolean nowRising = wind > upwindGust;
        /* A gust is born at the peak: the wind was rising, has stopped rising, and is strong
         * enough. */
        if (gustCooldown == 0 && rising && !nowRising && wind > 1.2f
                && RANDOM.nextFloat() < gustLevel) {
            // 40 plus 0 to 59 gives a pause of 40 to 99 ticks between gusts.
            gustCooldown = 40 + RANDOM.nextInt(60);
            float speed = Math.max(0.45f, conditions.windSpeed * 1.3f);
            // lifetime times speed is always 48, twice the 24-block lead: at the minimum speed of
            // 0.45 a gust lasts about 107 ticks, and at speed 1.2 it lasts 40.
            float lifetime = 48f / speed;

            // Start somewhere to one side of the line through the player.
            double sideways = (RANDOM.nextFloat() - 0.5f) * 16.0;
            // (-dirZ, dirX) is perpendicular to the wind, so sideways shifts the start up to 8
            // blocks left or right without moving it along the wind.
            double startX = aheadX - conditions.windDirZ * sideways;
            double startZ = aheadZ + conditions.windDirX * sideways;

            // Gust volume is 0.75 × (peak − 0.7) × (0.5 + gustLevel/2), capped at 1; a peak of
            // 1.5 with gustLevel 1 gives 0.6.
            GustSound gust = new GustSound(startX, eye.y + 1.5, startZ,
                    conditions.windDirX, conditions.windDirZ, speed,
                    Math.min(1.0f, GUST_GAIN * (wind - 0.7f) * (0.5f + gustLevel * 0.5f)),
                    Math.round(lifetime), RANDOM);
            // hear() runs before play, so the new gust starts with the current volume and muffle.
            gust.hear(volume, muffle);
            GUSTS.add(gust);
            sounds.play(gust);
        }
        // Stored on every detector run, so the next tick compares against this sample.
        rising = nowRising;
        upwindGust = wind;
    }

    /**
     * Find out how much roof there is between the player and the sky, from sky light, the
     * heightmap and a short scan of the blocks above the head.
     */
    private static void survey(ClientLevel level, Vec3 eye) {
        // One position at the eye's block, reused as the cursor for the upward scan.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(eye.x), Mth.floor(eye.y),
                Mth.floor(eye.z));

        int bright = level.getBrightness(LightLayer.SKY, pos);
        // Sky light 1 maps to 0 and 15 maps to 1; after squaring, a light of 8 gives 0.25.
        float skyLight = (bright - 1) / 14f;
        skyLight = Mth.clamp(skyLight, 0f, 1f);
        skyLight *= skyLight; // squared, so dim sky light counts for little

        int eyeY = pos.getY();
        int skyTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        // covered comes from the heightmap alone: any motion-blocking top more than half a block
        // above the eye counts as a roof.
        covered = skyTop > eye.y + 0.5;

        int solid = 0;
        // The scan stops at the heightmap top or after BURIED_SCAN blocks, whichever comes first.
        int top = Math.min(skyTop, eyeY + 1 + BURIED_SCAN);
        for (int y = eyeY + 1; y < top; y++) {
            pos.setY(y);
            if (level.getBlockState(pos).canOcclude()) {
                solid++;
            }
        }
        // top equals this value only when the heightmap top lies at least six blocks above the
        // scan start, so solid is forced to 6.
        if (top == eyeY + 1 + BURIED_SCAN) {
            solid = BURIED_SCAN; // the roof is beyond the scan: treat the player as buried
        }
        // At most two occluding blocks overhead gives 1, so a thin roof still lets the weather
        // through; three or more, or a roof beyond the scan, gives 0.
        float exposed = solid <= 2 ? 1f : 0f;

        // The larger value wins, so bright sky light alone counts as outside: sky light 15 under a
        // deep roof still gives 1.
        outsideTarget = Math.max(skyLight, exposed);
    }

    /**
     * Answer a foot with what the snow does.
     *
     * With real depth, packed snow gives the packed step and loose snow the powder step; without
     * it, only vanilla snow gives the powder step.
     *
     * @param vanillaSnow whether the step lands on vanilla snow
     */
    public static SoundEvent stepSound(float depth, float packed, boolean vanillaSnow) {
        if (!ClientConfig.SNOW_STEPS.get()) {
            return null;
        }
        // Depth from 0.03 upward counts as real snow; packed must exceed 0.6 for the packed step,
        // so 0.6 itself still gives powder.
        if (depth >= 0.03f) {
            return packed > 0.6f ? HoarfrostSounds.STEP_PACKED : HoarfrostSounds.STEP_POWDER;
        }
        // No real depth: only vanilla snow gets the powder step.
        return vanillaSnow ? HoarfrostSounds.STEP_POWDER : null;
    }

    /** One wind layer: where its voices are playing, and how loud the mixer wants it. */
    private static final class Layer {
        final SoundEvent event;
        LoopSound around;
        LoopSound upwind;
        /**
         * The last gain passed to drive(), kept only for debugSummary().
         */
        float volume;

        Layer(SoundEvent event) {
            this.event = event;
        }

        /**
         * The around voice gets 0.65 of the gain and the upwind voice gets DIRECTED (0.35), so the
         * two add back to the full gain; each voice stored is whatever LoopSound.drive returns.
         */
        void drive(float gain, double x, double y, double z, float muffle) {
            volume = gain;
            around = LoopSound.drive(around, event, gain * 0.65f, x, y, z, muffle, true, RANDOM);
            upwind = LoopSound.drive(upwind, event, gain * DIRECTED, x, y, z, muffle, false, RANDOM);
        }

        /**
         * The fields are nulled after stopping, so a stopped instance is never passed to
         * LoopSound.drive again.
         */
        void stop(SoundManager sounds) {
            if (around != null) {
                sounds.stop(around);
                around = null;
            }
            if (upwind != null) {
                sounds.stop(upwind);
                upwind = null;
            }
            volume = 0f;
        }
    }

    /** A one-line summary of the mixer's state. */
    public static String debugSummary() {
        // Locale.ROOT keeps the decimal separator a dot whatever the user's locale.
        return String.format(Locale.ROOT,
                "outside %.2f%s, wind %.2f/%.2f/%.2f/%.2f, gusts %d",
                outside, covered ? " (roof)" : "", BREEZE.volume, WIND.volume, STORM.volume,
                HOWL.volume, GUSTS.size());
    }

    /** Silence, the world's hush included. */
    public static void stopAll() {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (Layer layer : LAYERS) {
            layer.stop(sounds);
        }
        for (GustSound gust : GUSTS) {
            sounds.stop(gust);
        }
        // Emptying the list after stopping leaves no stopped gust for the next gusts() call to
        // update.
        GUSTS.clear();
        Hush.setWorld(0f);
    }
}
