/*
 * Runs a snowfall around a moving camera. Each tick it updates a wind field and ages a ground
 * cover. It then moves and respawns five populations kept in one shared pool and told apart by a
 * kind code: 1 near flakes, 2 far flakes, 3 a wrapped stream box around the camera, 4 powder
 * grains and 5 low cloud puffs. Spawners compare each kind's count with a target scaled by
 * settings and weather, then top it up within a per-tick budget. Public hooks for footsteps,
 * landings, blasts, leaf shakes and wakes carve the cover and inject powder through lift.
 */
package com.galtaria.hoarfrost.sim;

import com.galtaria.hoarfrost.compat.Climate;
import com.galtaria.hoarfrost.weather.SnowConditions;
import com.galtaria.hoarfrost.world.LeafSnow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

/** The client-side snow simulation: owns air, weather, cover, flakes and
 *  powder, and advances them once per tick around the camera position. */
public final class SnowSimulation {

    /**
     * Half-extents of the stream box: 7 blocks each way along X and Z and 5 up and down. Flakes
     * that leave it are shifted to the opposite face.
     */
    private static final float STREAM_X = 7f, STREAM_Y = 5f;
    /**
     * Vertical band around the camera where near flakes spawn, from 10 below to 18 above. moveNear
     * keeps them until they are 6 blocks past either end.
     */
    private static final float NEAR_BELOW = 10f, NEAR_ABOVE = 18f;
    /**
     * Vertical band for far flakes, 24 below to 36 above the camera. moveFar drops them 8 blocks
     * below the lower end.
     */
    private static final float FAR_BELOW = 24f, FAR_ABOVE = 36f;
    /**
     * Cap on the length of one tick's velocity change for damped flakes, so a sudden gust bends
     * them gradually instead of snapping them around.
     */
    private static final float MAX_ACCELERATION = 0.025f;
    /**
     * Horizontal reach, in blocks, of gale spawning, spindrift and crown shedding around the
     * camera.
     */
    private static final float GALE_RADIUS = 18f;
    /**
     * Inner and outer radius of the ring where cloud puffs spawn.
     */
    private static final float CLOUD_NEAR = 3f, CLOUD_FAR = 48f;

    private final SnowSettings settings;
    private final SnowConditions weather;
    private final AirFlow air = new AirFlow();
    private final SnowCover cover = new SnowCover();
    private final CoverSurvey survey = new CoverSurvey();
    /**
     * One pool for every kind. Its capacity is the sum of all per-kind budgets.
     */
    private final Flakes flakes;
    /**
     * Seeded from the clock, so no two runs produce the same pattern.
     */
    private final FastRandom random = new FastRandom(System.nanoTime());
    /**
     * Output of every air.sample call. Each call overwrites it, so its three components must be
     * read before the next sample.
     */
    private final float[] scratch = new float[3];
    /**
     * Reused block cursor for fly and light. It is set right before each block query.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final BiPredicate<Level, BlockPos> cold;

    /**
     * Camera position of the current tick. Every spawn ring, band and removal limit is measured
     * from it.
     */
    private double camX, camY, camZ;
    /**
     * Tick counter that sets when queued light refreshes fall due, paces the climate rotation
     * every fifth tick and staggers per-flake relighting.
     */
    private int ticks;
    /**
     * False until the first spawnNear call that finds a deficit. That call fills the whole deficit
     * at once, and later calls trickle.
     */
    private boolean filled;
    /**
     * Grows by one per rotating climate refresh and is taken modulo the chunk count to pick the
     * chunk.
     */
    private int climateCursor;
    /** Pending climate refreshes after light changes: x, z and the tick at
     *  which the refresh is due. */
    private final List<long[]> pendingLight = new ArrayList<>();
    /**
     * Smoothed air velocity at the camera, shared by every stream flake.
     */
    private float streamX, streamY, streamZ;


    public SnowSimulation(SnowSettings settings) {
        this(settings, new SnowConditions());
    }

    public SnowSimulation(SnowSettings settings, SnowConditions weather) {
        this.settings = settings;
        this.weather = weather;
        // The pool is sized so that each kind's configured maximum fits at the same time.
        flakes = new Flakes(settings.nearFlakes + settings.farFlakes + settings.streamFlakes
                + settings.powderGrains + settings.clouds);
        // A position counts as cold when settings force cold everywhere, otherwise when
        // Climate.snowsAt says so. Surveys, climate refreshes and the air update all use this one
        // predicate.
        cold = (level, at) -> settings.everywhereCold
                || Climate.snowsAt(level, at);
    }

    public SnowConditions weather() { return weather; }
    public AirFlow air() { return air; }
    public SnowCover cover() { return cover; }
    public Flakes flakes() { return flakes; }
    public SnowSettings settings() { return settings; }
    public BiPredicate<Level, BlockPos> cold() { return cold; }

    /** Adapter hook: surveys and seeds a chunk if that has not happened yet. */
    public void prepare(Level level, CoverChunk chunk) {
        // The survey runs before seeding, so seeding always meets a surveyed chunk. Each step is
        // skipped once its flag reports it done, so repeated calls cost little.
        if (!chunk.surveyed()) survey.survey(level, chunk, cold);
        if (!chunk.seeded()) cover.seed(chunk, settings.seed);
    }

    /** Adapter hook: schedules a climate refresh of the chunks within 15
     *  blocks of a light change, six ticks from now. */
    public void lightChanged(int x, int z) { pendingLight.add(new long[]{x, z, ticks + 6}); }

    private void refreshPendingLight(Level level) {
        // Walks backwards so that removing an entry does not shift the entries still to visit.
        // Entries not yet due stay queued.
        for (int i = pendingLight.size() - 1; i >= 0; i--) {
            long[] entry = pendingLight.get(i);
            if (entry[2] > ticks) continue;
            pendingLight.remove(i);
            // Shift binds weaker than minus, so the range is (x - 15) >> 4 to (x + 15) >> 4. A
            // change at x = 100 covers chunk columns 5 to 7. The arithmetic shift also floors
            // negatives, so x = -3 covers -2 to 0.
            for (int tx = (int) entry[0] - 15 >> 4; tx <= ((int) entry[0] + 15 >> 4); tx++)
                for (int tz = (int) entry[1] - 15 >> 4; tz <= ((int) entry[1] + 15 >> 4); tz++) {
                    CoverChunk chunk = cover.chunk(tx, tz);
                    // Chunks that are absent or not yet surveyed are skipped rather than
                    // refreshed.
                    if (chunk != null && chunk.surveyed()) cover.refreshClimate(level, chunk, cold);
                }
        }
    }

    /** Refreshes the climate of one chunk per call, rotating through all
     *  known chunks. */
    private void refreshClimate(Level level) {
        int count = cover.chunks().size();
        if (count == 0) return;
        // With 3 chunks and the cursor at 7, the chunk at position 1 in the iteration order of
        // chunks() is chosen. Since tick calls this every fifth tick, n chunks take 5n ticks to
        // rotate through.
        int target = climateCursor++ % count;
        int index = 0;
        // Counts through the iteration order to reach the chosen position. An unsurveyed chunk
        // there simply uses up this turn.
        for (CoverChunk chunk : cover.chunks()) {
            if (index++ != target) continue;
            if (chunk.surveyed()) cover.refreshClimate(level, chunk, cold);
            return;
        }
    }

    /** One simulation tick around the camera position. */
    public void tick(Level level, double x, double y, double z) {
        // The order is fixed. Air comes first because every later step samples it, then the cover.
        // All moves run before all spawns, so spawners see this tick's removals, and new particles
        // first move on the next tick.
        ticks++;
        this.camX = x;
        this.camY = y;
        this.camZ = z;
        air.update(level, weather, camX, camY, camZ, cold);
        if (settings.cover) {
            cover.tick(weather);
            // Climate is refreshed for one chunk every fifth tick. Queued light-driven refreshes
            // are checked every tick.
            if (ticks % 5 == 0) refreshClimate(level);
            refreshPendingLight(level);
        }
        moveClouds();
        moveNear(level);
        moveFar();
        moveStream();
        movePowder(level);
        spawnNear(level);
        spawnFar();
        spawnStream();
        spawnClouds(level);
        gale();
        // Spindrift reads cover column depths, so it needs the cover as well as powder.
        if (settings.powder && settings.cover) spindrift();
        // Crown shedding emits powder, so it needs both powder and leaf snow.
        if (settings.powder && settings.leafSnow) shedCrowns(level);
    }

    // ---- sky budget and spawning ---------------------------------------

    private int nearTarget() {
        // Scales the configured count by user density, weather density and snowfall share. For
        // example, 2000 × 1 × 0.8 × 0.5 gives 800.
        return Math.round(settings.nearFlakes * settings.density * weather.density * weather.snow);
    }

    private void spawnNear(Level level) {
        // Capped at the configured count even when the scale factors multiply to more than one.
        int target = Math.min(nearTarget(), settings.nearFlakes);
        int deficit = target - flakes.count((byte) 1);
        if (deficit <= 0) return;
        // The first call fills the entire deficit in one tick. Afterwards max(24, target / 30)
        // flakes may join per tick, for example 100 for a target of 3000, so heavier snow ramps in
        // over several ticks.
        int budget = filled ? Math.max(24, target / 30) : deficit;
        filled = true;
        // Share of flakes spawned just below the top of the volume; larger
        // when falling dominates over the wind.
        float front = Math.clamp(weather.fallSpeed / (weather.fallSpeed + weather.windSpeed * 0.7f), 0.2f, 0.9f);
        float radius = settings.radius;
        // Only successes lower the budget. Rejected candidates still use attempts, so at most
        // twice the budget is tried and a tick can fall short.
        for (int attempt = 0, attempts = budget * 2; attempt < attempts && budget > 0; attempt++) {
            float a = random.next() * Mth.TWO_PI;
            // The square root of a uniform number spreads points evenly over the disk's area
            // instead of crowding the centre.
            float d = radius * (float) Math.sqrt(random.next());
            double x = camX + Mth.cos(a) * d;
            double z = camZ + Mth.sin(a) * d;
            double y;
            if (random.next() < front) {
                // Near the top of the volume.
                y = camY + NEAR_ABOVE - random.next() * 3f;
            } else {
                // The remaining flakes are spread evenly over the whole 28-block band.
                y = camY - NEAR_BELOW + random.next() * (NEAR_BELOW + NEAR_ABOVE);
            }
            // A candidate is rejected where the column is not snowy, where it would start under or
            // within 0.3 of the open surface, or where the gust filter declines it.
            if (!air.snowy(x, z)) continue;
            if (y < air.top(x, z) + 0.3) continue;
            if (!squall(x, z)) continue;
            int index = this.flakes.add((byte) 1, x, y, z);
            // A negative index from add ends the whole spawn pass for this tick.
            if (index < 0) return;
            // initFlake samples air at the stored position, so add must have placed the flake
            // first.
            initFlake(index, 1f);
            // Light is read once at spawn. moveNear refreshes it every eighth tick per slot.
            light(level, index);
            budget--;
        }
    }

    /** In gusty weather snowfall crowds under gusts and thins between them;
     *  each candidate is accepted by the gust at its own position. */
    private boolean squall(double x, double z) {
        // Below 0.45 gustiness every candidate is kept.
        if (weather.gustiness < 0.45f) return true;
        float gust = weather.gustAt(x, z);
        // Maps gustiness 0.45 to 1 onto 0 to 1, blending from always-keep toward the gust-based
        // share.
        float surge = (weather.gustiness - 0.45f) / 0.55f;
        // With gustiness 1, gust 0.5 keeps 0.25 / 1.6 ≈ 0.16 of candidates, and gust 1.3 or more
        // keeps all of them. The 0.12 floor leaves some snow even in lulls.
        float keep = Math.clamp((gust * gust) / 1.6f, 0.12f, 1f);
        return random.next() < Mth.lerp(surge, 1f, keep);
    }

    /**
     * Fills every per-flake field for a freshly added slot, then starts the flake at the velocity
     * it would relax toward. The stored position must already be set, because it samples air
     * there.
     */
    private void initFlake(int i, float sizeScale) {
        float t = random.next();
        // Squaring t biases sizes toward sizeMin. With t = 0.5 the size lies a quarter of the way
        // from min to max, before sizeScale.
        this.flakes.size[i] = Mth.lerp(t * t, weather.sizeMin, weather.sizeMax) * sizeScale;
        float roll = random.next();
        // Each flake falls within 18% of the weather's fall speed, so flakes do not move in
        // lockstep.
        float fall = weather.fallSpeed * random.range(0.82f, 1.18f);
        float sway = weather.flutter * random.range(0.5f, 1.4f);
        float swing = random.range(0.07f, 0.20f);
        float spinRate = random.signed() * 0.05f;
        byte shape;
        // The roll picks a shape from cumulative shares. With crystals 0.3, clumps 0.2 and grains
        // 0.1, a roll of 0.45 gives a clump (4 or 5), 0.55 a grain (6), and 0.7 a plain flake
        // whose shape depends on size.
        if (roll < weather.crystals) {
            shape = random.next() < 0.5f ? (byte) 2 : (byte) 3;
            sway *= 1.3f;
            spinRate *= 2f;
        } else if (roll < weather.crystals + weather.clumps) {
            shape = random.next() < 0.5f ? (byte) 4 : (byte) 5;
            sway *= 1.6f;
            swing *= 0.55f;
            spinRate *= 1.5f;
        } else if (roll < weather.crystals + weather.clumps + weather.grains) {
            // Grains fall 25% faster, sway half as much and shrink by 30%.
            shape = 6;
            fall *= 1.25f;
            sway *= 0.5f;
            this.flakes.size[i] *= 0.7f;
        } else {
            // Plain flakes under size 1.4 get shape 0, and larger ones get shape 1.
            shape = this.flakes.size[i] < 1.4f ? (byte) 0 : (byte) 1;
        }
        this.flakes.shape[i] = shape;
        this.flakes.fall[i] = fall;
        this.flakes.sway[i] = sway;
        this.flakes.swing[i] = swing;
        this.flakes.phase[i] = random.next() * Mth.TWO_PI;
        // Spin and prevSpin start equal, so the first step's change comes from spinRate alone.
        this.flakes.spin[i] = this.flakes.prevSpin[i] = random.next() * Mth.TWO_PI;
        this.flakes.spinRate[i] = spinRate;
        // Start already carried by the currents instead of falling straight
        // and accelerating into the gust.
        this.air.sample(this.flakes.x[i], this.flakes.y[i], this.flakes.z[i], scratch);
        this.flakes.vx[i] = scratch[0];
        // The vertical velocity is the air's vertical minus the flake's own fall. This is the same
        // target fly relaxes toward, so the first tick adds no jolt.
        this.flakes.vy[i] = scratch[1] - fall;
        this.flakes.vz[i] = scratch[2];
    }

    /** Near-flake physics: wind-relaxed velocity plus flutter; flakes are
     *  removed on collision or when they leave the near volume. */
    private void moveNear(Level level) {
        // Squared radius, so the per-flake test needs no square root until the fade is computed.
        float radius2 = settings.radius * settings.radius;
        for (int i = 0, n = this.flakes.highWater(); i < n; i++) {
            if (this.flakes.kind[i] != 1) continue;
            // Fraction of the velocity gap closed per tick. Clumps at 0.12 follow the wind
            // slowest, grains at 0.30 fastest, and other shapes use 0.20.
            float tau = switch (this.flakes.shape[i]) {
                case 4, 5 -> 0.12f;
                case 6 -> 0.30f;
                default -> 0.20f;
            };
            if (!fly(level, i, tau, 1f, true)) {
                this.flakes.remove(i);
                continue;
            }
            double dx = this.flakes.x[i] - camX, dz = this.flakes.z[i] - camZ;
            double horizontal = dx * dx + dz * dz;
            // A flake is removed beyond the spawn radius or 6 blocks past either end of the spawn
            // band.
            if (horizontal > radius2 || this.flakes.y[i] < camY - NEAR_BELOW - 6
                    || this.flakes.y[i] > camY + NEAR_ABOVE + 6) {
                this.flakes.remove(i);
                continue;
            }
            // Flakes within 3 blocks of the radius fade. With radius 32 and a horizontal distance
            // of 30.5, fade is 0.5.
            float fade = Math.min(1f, (settings.radius - (float) Math.sqrt(horizontal)) / 3f);
            // Alpha rises by 0.07 per tick but never above the edge fade, so a flake reaches full
            // opacity about 15 ticks after spawning.
            this.flakes.alpha[i] = Math.min(fade, this.flakes.alpha[i] + 0.07f);
            // Each slot is relit every 8 ticks, staggered by index, so only an eighth of the near
            // flakes query light in any one tick.
            if (((i + ticks) & 7) == 0) light(level, i);
        }
    }

    /** Integrates one flake one tick. Velocity relaxes toward the sampled
     *  wind, limited to MAX_ACCELERATION when damped, plus flutter.
     *  Returns false when the flake left the known area or hit leaves, fluid
     *  or a solid shape. */
    private boolean fly(Level level, int i, float tau,
                        float swingScale, boolean damped) {
        // The last tick's position and spin are kept in the prev arrays before anything moves.
        this.flakes.prevX[i] = this.flakes.x[i];
        this.flakes.prevY[i] = this.flakes.y[i];
        this.flakes.prevZ[i] = this.flakes.z[i];
        this.flakes.prevSpin[i] = this.flakes.spin[i];
        double x = this.flakes.x[i], y = this.flakes.y[i], z = this.flakes.z[i];
        this.air.sample(x, y, z, scratch);
        // Acceleration closes the fraction tau of the gap between the current velocity and the
        // target, which is the wind with the flake's fall subtracted on Y. With tau 0.2 and a gap
        // of 0.5 along X, 0.1 is added.
        float accelerationX = (scratch[0] - this.flakes.vx[i]) * tau;
        float accelerationY = (scratch[1] - this.flakes.fall[i] - this.flakes.vy[i]) * tau;
        float accelerationZ = (scratch[2] - this.flakes.vz[i]) * tau;
        float acceleration = (float) Math.sqrt(
                accelerationX * accelerationX + accelerationY * accelerationY + accelerationZ * accelerationZ);
        // Damped flakes clamp the whole vector to 0.025 and keep its direction, so the 0.1 above
        // becomes 0.025. Powder passes damped false and takes the full step.
        if (damped && acceleration > MAX_ACCELERATION) {
            float scale = MAX_ACCELERATION / acceleration;
            accelerationX *= scale;
            accelerationY *= scale;
            accelerationZ *= scale;
        }
        this.flakes.vx[i] += accelerationX;
        this.flakes.vy[i] += accelerationY;
        this.flakes.vz[i] += accelerationZ;
        // The phase advances by the flake's swing step and serves as the flutter angle.
        float swing = this.flakes.phase[i] += this.flakes.swing[i];
        float flutter = this.flakes.sway[i] * swingScale;
        float fluttX = Mth.cos(swing) * flutter;
        // Adding the slot index shifts each flake's Z wobble, so neighbours do not sway in step. Y
        // flutter runs at twice the rate and a quarter of the amplitude.
        float fluttZ = Mth.sin(swing * 0.73f + i) * flutter;
        float fluttY = Mth.sin(swing * 2f) * flutter * 0.25f;
        // Flutter moves the position only and is never stored in velocity, so it cannot build up
        // over ticks.
        x += this.flakes.vx[i] + fluttX;
        y += this.flakes.vy[i] + fluttY;
        z += this.flakes.vz[i] + fluttZ;
        this.flakes.x[i] = x;
        this.flakes.y[i] = y;
        this.flakes.z[i] = z;
        this.flakes.spin[i] += this.flakes.spinRate[i];
        int top = this.air.top(x, z);
        if (top == Integer.MIN_VALUE) return false;                 // no known surface
        if (y < top) {                                              // below the open surface
            if (this.air.inStructure(level, x, y, z)) return false; // roofed
            this.pos.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
            BlockState state = level.getBlockState(this.pos);
            // Below the open surface, leaves and any fluid always remove the flake.
            if (state.is(BlockTags.LEAVES) || !state.getFluidState().isEmpty()) return false;
            // A solid block removes the flake only once it sinks under the shape's top face. In a
            // bottom half slab at y 64, a flake at 64.3 is under the face at 64.5 and is removed,
            // while one at 64.7 survives.
            if (!state.getCollisionShape(level, this.pos).isEmpty()) {
                double topFace = this.pos.getY()
                        + state.getCollisionShape(level, this.pos).max(Direction.Axis.Y);
                return y > topFace;
            }
        }
        // Above the open surface, or inside a block with an empty collision shape, the flake lives
        // on.
        return true;
    }

    /**
     * Packs block light into bits 4 to 7 and sky light into bits 20 to 23 of one int. Elsewhere 15
     * << 20 means full sky light and no block light.
     */
    private void light(Level level, int i) {
        this.pos.set(Mth.floor(this.flakes.x[i]), Mth.floor(this.flakes.y[i]), Mth.floor(this.flakes.z[i]));
        this.flakes.light[i] = level.getBrightness(LightLayer.BLOCK, this.pos) << 4
                | level.getBrightness(LightLayer.SKY, this.pos) << 20;
    }

    // ---- far field -------------------------------------------------------

    private void spawnFar() {
        int target = Math.min(settings.farFlakes, Math.round(
                settings.farFlakes * settings.farDensity * weather.density * weather.snow));
        int deficit = target - this.flakes.count((byte) 2);
        // A negative deficit makes the budget negative, so the loop never runs. Otherwise at most
        // max(40, target / 20) flakes join per tick.
        int budget = Math.min(deficit, Math.max(40, target / 20));
        // The ring starts 2 blocks inside the near radius, so the two fields overlap and leave no
        // gap.
        float inner = settings.radius - 2f, outer = settings.farRadius;
        for (int attempt = 0, attempts = budget * 2; attempt < attempts && budget > 0; attempt++) {
            float a = random.next() * Mth.TWO_PI;
            // Lerping between squared radii and then taking the root spreads points evenly over
            // the ring's area.
            float d = (float) Math.sqrt(Mth.lerp(random.next(), inner * inner, outer * outer));
            double x = camX + Mth.cos(a) * d;
            double z = camZ + Mth.sin(a) * d;
            double y = camY - FAR_BELOW + random.next() * (FAR_BELOW + FAR_ABOVE);
            if (!air.snowy(x, z)) continue;
            // Far flakes need 0.5 of clearance above the surface height.
            if (y < air.top(x, z) + 0.5) continue;
            if (!squall(x, z)) continue;
            int index = this.flakes.add((byte) 2, x, y, z);
            if (index < 0) return;
            initFlake(index, 1f);
            this.flakes.light[index] = 15 << 20;                    // always sky-lit
            budget--;
        }
    }

    private void moveFar() {
        // The removal band is wider than the spawn band, 4 blocks inside and 2 beyond, so flakes
        // do not vanish the tick after spawning.
        float inner = settings.radius - 4f, outer = settings.farRadius + 2f;
        for (int i = 0, n = this.flakes.highWater(); i < n; i++) {
            if (this.flakes.kind[i] != 2) continue;
            this.flakes.prevX[i] = this.flakes.x[i];
            this.flakes.prevY[i] = this.flakes.y[i];
            this.flakes.prevZ[i] = this.flakes.z[i];
            this.flakes.prevSpin[i] = this.flakes.spin[i];
            double x = this.flakes.x[i], z = this.flakes.z[i];
            // Far flakes skip the wind field. They follow the weather's single wind direction at
            // 85% of wind speed, times the gust at their position.
            float windScale = weather.windSpeed * weather.gustAt(x, z) * 0.85f;
            float swing = this.flakes.phase[i] += this.flakes.swing[i];
            // Velocity is set outright each tick, with no inertia, and the sway terms add a gentle
            // wobble.
            this.flakes.vx[i] = weather.windDirX * windScale + Mth.cos(swing) * this.flakes.sway[i];
            this.flakes.vy[i] = -this.flakes.fall[i];
            this.flakes.vz[i] = weather.windDirZ * windScale + Mth.sin(swing * 0.73f) * this.flakes.sway[i];
            x += this.flakes.vx[i];
            z += this.flakes.vz[i];
            double y = this.flakes.y[i] + this.flakes.vy[i];
            this.flakes.x[i] = x;
            this.flakes.y[i] = y;
            this.flakes.z[i] = z;
            this.flakes.spin[i] += this.flakes.spinRate[i];
            double dx = x - camX, dz = z - camZ;
            double distance = Math.sqrt(dx * dx + dz * dz);
            int top = air.top(x, z);
            // There are no block collisions. A far flake is dropped only when it leaves the ring,
            // loses a known surface, falls below the surface height or drops 8 blocks past the
            // band.
            if (distance < inner || distance > outer || top == Integer.MIN_VALUE
                    || y < top || y < camY - FAR_BELOW - 8) {
                this.flakes.remove(i);
                continue;
            }
            // With inner 28, a flake at distance 30 has fade 0.5. The outer edge ramps over 6
            // blocks instead of 4.
            float fade = Math.min(Math.min(1f, (float) (distance - inner) / 4f),
                    (float) (outer - distance) / 6f);
            this.flakes.alpha[i] = Math.min(fade, this.flakes.alpha[i] + 0.05f);
        }
    }

    // ---- wind stream -----------------------------------------------------

    private void spawnStream() {
        // The target is zero whenever the camera's own column is not snowy, so the whole stream
        // fades out there.
        int target = air.snowy(camX, camZ)
                ? Math.min(settings.streamFlakes,
                Math.round(settings.streamFlakes * weather.stream * weather.snow * settings.density))
                : 0;
        int count = this.flakes.count((byte) 3);
        // Surplus flakes are not removed at once. Flakes without a countdown (negative life) get
        // ten ticks, and moveStream fades them in proportion before removing them. Flakes
        // already fading are part of the surplus.
        if (count > target) {
            int release = count - target;                           // fade excess, do not pop
            for (int i = 0, n = this.flakes.highWater(); i < n; i++)
                if (this.flakes.kind[i] == 3 && this.flakes.life[i] >= 0) release--;
            for (int i = 0, n = this.flakes.highWater(); i < n && release > 0; i++)
                if (this.flakes.kind[i] == 3 && this.flakes.life[i] < 0) {
                    this.flakes.life[i] = 10;
                    release--;
                }
            return;
        }
        // Adds at most max(30, target / 15) per tick and never more than the shortfall.
        int budget = Math.min(target - count, Math.max(30, target / 15));
        for (int i = 0; i < budget; i++) {
            double x = camX + random.signed() * STREAM_X;
            double y = camY + random.signed() * STREAM_Y;
            double z = camZ + random.signed() * STREAM_X;
            int index = this.flakes.add((byte) 3, x, y, z);
            if (index < 0) return;
            // Stream flakes are 10% smaller than sky flakes of the same roll.
            initFlake(index, 0.9f);
            this.flakes.light[index] = 15 << 20;
        }
    }

    private void moveStream() {
        // One air sample at the camera drives every stream flake. Blending 6% per tick makes the
        // stream follow wind changes over roughly 16 ticks.
        air.sample(camX, camY, camZ, scratch);
        streamX += (scratch[0] - streamX) * 0.06f;                 // follow the air
        streamY += (scratch[1] - streamY) * 0.06f;
        streamZ += (scratch[2] - streamZ) * 0.06f;
        float vx = streamX, vy = streamY, vz = streamZ;
        for (int i = 0, n = this.flakes.highWater(); i < n; i++) {
            if (this.flakes.kind[i] != 3) continue;
            float swing = this.flakes.phase[i] += this.flakes.swing[i];
            // A fixed per-slot factor between 0.75 and 1.25. The slot index is multiplied by a
            // constant and its top 8 bits are scaled into the range, so a slot always gets the
            // same speed without storing it.
            float speed = 0.75f + 0.5f * (((i * 0x9E3779B9) >>> 24) / 255f);
            this.flakes.vx[i] = vx * speed + Mth.cos(swing) * this.flakes.sway[i] * 2f;
            // Stream flakes fall 1.2 times their own fall speed and bob vertically with the sway.
            this.flakes.vy[i] = vy * speed - this.flakes.fall[i] * 1.2f + Mth.sin(swing * 1.7f) * this.flakes.sway[i];
            this.flakes.vz[i] = vz * speed + Mth.sin(swing * 0.73f) * this.flakes.sway[i] * 2f;
            this.flakes.prevSpin[i] = this.flakes.spin[i];
            this.flakes.spin[i] += this.flakes.spinRate[i];
            double nx = this.flakes.x[i] + this.flakes.vx[i];
            double ny = this.flakes.y[i] + this.flakes.vy[i];
            double nz = this.flakes.z[i] + this.flakes.vz[i];
            this.flakes.prevX[i] = this.flakes.x[i];
            this.flakes.prevY[i] = this.flakes.y[i];
            this.flakes.prevZ[i] = this.flakes.z[i];
            // wrap returns the shift back into the box. An X offset of 7.3 yields -14 and lands at
            // -6.7. Only one box width is shifted, so a flake must move less than that per tick.
            double wx = wrap(nx - camX, STREAM_X), wy = wrap(ny - camY, STREAM_Y), wz = wrap(nz - camZ, STREAM_X);
            if (wx != 0 || wy != 0 || wz != 0) {                   // wrapped: reset the trail and fade in
                nx += wx;
                ny += wy;
                nz += wz;
                // After a wrap, the previous position is set one velocity step behind the new one,
                // so no trail streaks across the box. Alpha restarts at zero.
                this.flakes.prevX[i] = nx - this.flakes.vx[i];
                this.flakes.prevY[i] = ny - this.flakes.vy[i];
                this.flakes.prevZ[i] = nz - this.flakes.vz[i];
                this.flakes.alpha[i] = 0f;
            }
            this.flakes.x[i] = nx;
            this.flakes.y[i] = ny;
            this.flakes.z[i] = nz;
            // Only flakes given a countdown by spawnStream count down. Negative life never
            // expires.
            if (this.flakes.life[i] >= 0 && --this.flakes.life[i] <= 0) {
                this.flakes.remove(i);
                continue;
            }
            float ex = (float) Math.abs(nx - camX) / STREAM_X;
            float ey = (float) Math.abs(ny - camY) / STREAM_Y;
            float ez = (float) Math.abs(nz - camZ) / STREAM_X;
            // Opacity fades within the outer quarter of each half-extent. At 0.9 of the way to a
            // face, the target is 0.4.
            float edge = Math.clamp((1f - Math.max(ex, Math.max(ey, ez))) * 4f, 0f, 1f);
            // Flakes under the surface height are hidden but kept, since the box moves with the
            // camera.
            edge = (ny >= air.top(nx, nz)) ? edge : 0f;
            // A fading surplus flake with 5 ticks left aims for half of its edge opacity.
            float target = this.flakes.life[i] >= 0 ? edge * (this.flakes.life[i] / 10f) : edge;
            // Alpha moves at most 0.12 up or 0.25 down per tick, so fading out is faster than
            // fading in.
            this.flakes.alpha[i] += Math.clamp(target - this.flakes.alpha[i], -0.25f, 0.12f);
        }
    }

    /**
     * Returns the correction to add, not the wrapped value. It is zero inside [-half, half].
     */
    private static double wrap(double v, float half) {
        if (v > half) return -2 * half;
        if (v < -half) return 2 * half;
        return 0;
    }

    // ---- overcast cloud decks -------------------------------------------

    /** Spawns low cloud puffs above snowy ground between CLOUD_NEAR and
     *  CLOUD_FAR blocks from the camera. */
    private void spawnClouds(Level level) {
        int target = Math.min(settings.clouds,
                Math.round(settings.clouds * weather.clouds * weather.snow * settings.density));
        int deficit = target - this.flakes.count((byte) 5);
        // At most 12 puffs per tick, with three attempts each. A deficit of zero or less skips the
        // loop.
        for (int attempt = 0; attempt < Math.min(deficit, 12) * 3 && deficit > 0; attempt++) {
            float a = random.next() * Mth.TWO_PI;
            // Spread evenly by area between 3 and 48 blocks.
            float d = (float) Math.sqrt(Mth.lerp(random.next(), CLOUD_NEAR * CLOUD_NEAR, CLOUD_FAR * CLOUD_FAR));
            double x = camX + Mth.cos(a) * d;
            double z = camZ + Mth.sin(a) * d;
            int top = air.top(x, z);
            if (top == Integer.MIN_VALUE || !air.snowy(x, z)) continue;
            // The product of two uniforms crowds toward zero, so most puffs sit near 0.6 above the
            // surface and few reach 9.6.
            float height = 0.6f + 9f * random.next() * random.next(); // biased low, fewer high
            int index = this.flakes.add((byte) 5, x, top + height, z);
            if (index < 0) return;
            // Puffs below 3 blocks shrink. At height 1.5 the factor is 0.85, and from height 3 it
            // is 1.
            this.flakes.size[index] = random.range(4f, 11f)
                    * (0.7f + 0.3f * Math.min(1f, height / 3f));
            this.flakes.shape[index] = 10;
            // span keeps the starting life, so moveClouds can turn the remaining life into an age
            // fraction.
            this.flakes.life[index] = this.flakes.span[index] = random.range(160f, 380f);
            this.flakes.spin[index] = this.flakes.prevSpin[index] = random.signed() * 0.3f;
            this.flakes.spinRate[index] = random.signed() * 0.002f;
            // For clouds, sway holds a thickness factor between 0.6 and 1 instead of a flutter
            // amplitude.
            this.flakes.sway[index] = random.range(0.6f, 1f);
            air.sample(x, top + height, z, scratch);
            this.flakes.vx[index] = scratch[0];
            // Puffs start with the horizontal wind only. Vertical drift builds up in moveClouds.
            this.flakes.vy[index] = 0;
            this.flakes.vz[index] = scratch[2];
            light(level, index);
            deficit--;
        }
    }

    /** Clouds drift with the wind field, fade in and out over their life and
     *  thicken under gusts. */
    private void moveClouds() {
        for (int i = 0, n = this.flakes.highWater(); i < n; i++) {
            if (this.flakes.kind[i] != 5) continue;
            this.flakes.prevX[i] = this.flakes.x[i];
            this.flakes.prevY[i] = this.flakes.y[i];
            this.flakes.prevZ[i] = this.flakes.z[i];
            this.flakes.prevSpin[i] = this.flakes.spin[i];
            air.sample(this.flakes.x[i], this.flakes.y[i], this.flakes.z[i], scratch);
            // Relaxing only 4% per tick gives puffs heavy inertia. Vertical wind counts at just
            // 30%.
            this.flakes.vx[i] += (scratch[0] - this.flakes.vx[i]) * 0.04f;
            this.flakes.vy[i] += (scratch[1] * 0.3f - this.flakes.vy[i]) * 0.04f; // vertical is weak but alive
            this.flakes.vz[i] += (scratch[2] - this.flakes.vz[i]) * 0.04f;
            double nx = this.flakes.x[i] + this.flakes.vx[i];
            double ny = this.flakes.y[i] + this.flakes.vy[i];
            double nz = this.flakes.z[i] + this.flakes.vz[i];
            this.flakes.x[i] = nx;
            this.flakes.y[i] = ny;
            this.flakes.z[i] = nz;
            this.flakes.spin[i] += this.flakes.spinRate[i];
            float life = --this.flakes.life[i];
            double dx = nx - camX, dz = nz - camZ;
            int top = air.top(nx, nz);
            // For clouds, phase carries the surface height under the puff, not a swing angle.
            this.flakes.phase[i] = top;                            // the cloud's base, per tick
            // 3136 is 56 squared. Puffs beyond 56 blocks horizontally go, as do expired puffs and
            // those sinking more than half a block under the surface.
            if (life <= 0 || dx * dx + dz * dz > 3136.0
                    || top == Integer.MIN_VALUE || ny < top - 0.5) {
                this.flakes.remove(i);
                continue;
            }
            // Halfway through life, age is 0.5 and bell is 1. At spawn and at expiry, bell is 0.
            float age = 1f - life / this.flakes.span[i];
            float bell = Mth.sin(Mth.PI * age);                    // individual birth and death
            // A gust of 0.6 or less gives the 0.15 floor, gust 1.1 gives 0.5, and the 1.3 cap is
            // reached at gust 1.9.
            float front = Math.clamp(weather.gustAt(nx, nz) - 0.6f, 0.15f, 1.3f);
            // For example, bell 1, front 0.5, thickness 0.8 and weather clouds 0.4 give 1 × 0.5 ×
            // 0.8 × 0.6 = 0.24.
            this.flakes.alpha[i] = bell * front * this.flakes.sway[i]
                    * Math.min(1f, weather.clouds * 1.5f);         // sway = thickness
        }
    }

    // ---- wind-carried powder ---------------------------------------------

    private void gale() {
        // Wind-carried powder follows the stream strength, snowfall and density. It stops near
        // zero or when the camera's column is not snowy.
        float wind = weather.stream * weather.snow * settings.density;
        if (wind <= 0.01f || !air.snowy(camX, camZ)) return;
        // Gale powder may fill at most 60% of the powder budget, leaving room for footsteps,
        // blasts and shakes.
        int target = Math.round(settings.powderGrains * 0.6f * Math.min(1f, wind));
        int deficit = target - this.flakes.count((byte) 4);
        int budget = Math.min(deficit, Math.max(10, target / 40));
        // Only a sixth of the budget spawns per tick, by integer division. A budget of 10 gives
        // one lift, and a deficit under 6 spawns nothing.
        for (int i = 0; i < budget / 6; i++) {                       // steady trickle rather than bursts
            // Spawns lean upwind: the camera minus the wind direction times up to 18 blocks, plus
            // jitter scaled by 18, so the grains blow toward the camera.
            double x = camX - weather.windDirX * random.range(0f, GALE_RADIUS) + random.signed() * GALE_RADIUS;
            double z = camZ - weather.windDirZ * random.range(0f, GALE_RADIUS) + random.signed() * GALE_RADIUS;
            int top = air.top(x, z);
            if (top == Integer.MIN_VALUE || !air.snowy(x, z)) continue;
            float height = 0.2f + 7f * random.next() * random.next();
            double y = top + height;
            // Spawns are skipped outside a band from 10 below to 12 above the camera.
            if (y < camY - NEAR_BELOW || y > camY + 12) continue;
            float gust = weather.gustAt(x, z);
            // Keeps a spawn with chance gust² / 1.4, clamped to 0.25 to 1, so gusts carry more
            // powder.
            if (random.next() > Math.clamp(gust * gust / 1.4f, 0.25f, 1f)) continue;
            air.sample(x, y, z, scratch);
            // Grains start with the local wind plus 0.01 of extra lift, up to 6 grains per call.
            lift(x, y, z, scratch[0], scratch[1] + 0.01f, scratch[2], 0.04f,
                    6, random.range(50f, 130f), 0.3f);
        }
    }

    /**
     * Inserts wind-lifted snow grains into the powder field, with the default
     * share of puffs.
     *
     * @param x center world X
     * @param y center world Y
     * @param z center world Z
     * @param baseVX initial X velocity before random spread
     * @param baseVY initial Y velocity before random spread
     * @param baseVZ initial Z velocity before random spread
     * @param spread random velocity spread
     * @param count maximum grains to insert
     * @param maxLife base life in ticks before per-grain scaling
     */
    public void lift(double x, double y, double z, float baseVX, float baseVY, float baseVZ,
                     float spread, int count, float maxLife) {
        lift(x, y, z, baseVX, baseVY, baseVZ, spread, count, maxLife, 0.3f);
    }

    /**
     * Inserts wind-lifted snow grains into the powder field.
     *
     * @param x center world X
     * @param y center world Y
     * @param z center world Z
     * @param baseVX initial X velocity before random spread
     * @param baseVY initial Y velocity before random spread
     * @param baseVZ initial Z velocity before random spread
     * @param spread random velocity spread
     * @param count maximum grains to insert
     * @param maxLife base life in ticks before per-grain scaling
     * @param puffShare chance of each grain being a larger puff
     */
    public void lift(double x, double y, double z, float baseVX, float baseVY, float baseVZ,
                     float spread, int count, float maxLife, float puffShare) {
        // Room is computed once before the loop, so one call never pushes powder past
        // powderGrains. A negative index from add can still end it sooner.
        int room = settings.powderGrains - this.flakes.count((byte) 4);
        for (int n = 0; n < Math.min(count, room); n++) {
            // Grains scatter up to 0.3 around the centre horizontally and rise up to 0.15 above
            // it.
            int i = this.flakes.add((byte) 4, x + random.signed() * 0.3,
                    y + random.next() * 0.15, z + random.signed() * 0.3);
            if (i < 0) return;
            this.flakes.size[i] = random.range(1f, 2.4f);
            this.flakes.shape[i] = random.next() < puffShare ? (byte) 7 : (byte) 6;
            // Puffs are 3 to 6 times larger, so sizes reach 14.4.
            if (this.flakes.shape[i] == 7) this.flakes.size[i] *= random.range(3f, 6f);
            this.flakes.fall[i] = random.range(0.012f, 0.032f);
            this.flakes.sway[i] = random.range(0.002f, 0.008f);
            this.flakes.swing[i] = random.range(0.1f, 0.3f);
            this.flakes.phase[i] = random.next() * Mth.TWO_PI;
            this.flakes.spinRate[i] = random.signed() * 0.15f;
            this.flakes.vx[i] = baseVX + random.signed() * spread;
            // Vertical spread is 60% of the horizontal spread.
            this.flakes.vy[i] = baseVY + random.signed() * spread * 0.6f;
            this.flakes.vz[i] = baseVZ + random.signed() * spread;
            // Each grain lives between half and all of maxLife.
            this.flakes.life[i] = maxLife * random.range(0.5f, 1f);
            // Starts at full sky light. movePowder relights it every eighth tick per slot.
            this.flakes.light[i] = 15 << 20;
        }
    }

    private void movePowder(Level level) {
        // Powder may drift 8 blocks beyond the near radius before removal.
        float reach = settings.radius + 8f;
        for (int i = 0, n = this.flakes.highWater(); i < n; i++) {
            if (this.flakes.kind[i] != 4) continue;
            // Small random nudges every tick make grains wander instead of tracing smooth paths.
            this.flakes.vx[i] += random.signed() * 0.003f;
            this.flakes.vy[i] += random.signed() * 0.002f;
            this.flakes.vz[i] += random.signed() * 0.003f;
            // Undamped with tau 0.14, grains take the full relaxation step every tick and track
            // gusts without the 0.025 cap.
            boolean alive = fly(level, i, 0.14f, 1f, false);
            float life = --this.flakes.life[i];
            double dx = this.flakes.x[i] - camX, dz = this.flakes.z[i] - camZ;
            if (!alive || life <= 0 || dx * dx + dz * dz > reach * reach) {
                this.flakes.remove(i);
                continue;
            }
            // Alpha fades in at 0.3 per tick and fades out over the last 25 ticks. With 10 ticks
            // left, it is at most 0.4.
            this.flakes.alpha[i] = Math.min(Math.min(1f, life / 25f), this.flakes.alpha[i] + 0.3f);
            if (((i + ticks) & 7) == 0) light(level, i);
        }
    }

    // ---- drift creep and spindrift --------------------------------------

    /**
     * Spindrift: wind strong enough at the surface lifts loose, uncovered
     * snow near the camera. In light wind only creep runs.
     */
    private void spindrift() {
        float w = weather.windiness();
        if (w < 0.25f) { creep(w); return; }
        if (weather.snow <= 0 && w < 0.4f) return;  // without snowfall only stronger wind lifts powder
        // Tries grow with the square of windiness: 12 at 0.5 and 48 at full wind.
        int tries = Math.round(48 * w * w);
        for (int n = 0; n < tries; n++) {
            float a = random.next() * Mth.TWO_PI;
            float d = GALE_RADIUS * (float) Math.sqrt(random.next());
            double x = camX + Mth.cos(a) * d;
            double z = camZ + Mth.sin(a) * d;
            int wx = Mth.floor(x), wz = Mth.floor(z);
            CoverChunk chunk = cover.chunkAt(wx, wz);
            if (chunk == null || !chunk.surveyed()) continue;
            // Only layer 0 of the column is read for depth, base and packing.
            int col = CoverChunk.index(wx, wz);
            float depth = chunk.depth(0, col);
            float base = chunk.base(0, col);
            // Requires at least 0.03 of depth and packing no higher than 0.6.
            if (depth < 0.03f || chunk.packed(0, col) > 0.6f) continue;  // only real loose drifts
            if (base < air.top(x, z) - 0.01f) continue;    // only uncovered snow can raise dust
            double y = base + depth;
            air.sample(x, y + 0.4, z, scratch);
            // Only the horizontal wind half a block above the snow decides the lift.
            float speed = (float) Math.sqrt(scratch[0] * scratch[0] + scratch[2] * scratch[2]);
            float surge = speed - 0.17f;
            // Wind below 0.17 lifts nothing. Above it the chance is six times the excess: speed
            // 0.25 gives surge 0.08, a 48% chance, 3 grains and an upward start of 0.0296.
            if (surge <= 0 || random.next() > surge * 6f) continue;
            lift(x, y + 0.02, z, scratch[0], 0.02f + surge * 0.12f, scratch[2], 0.02f,
                    2 + (int) (surge * 20), 70f);
        }
    }

    /** Light wind: a few slow grains creep off loose, uncovered snow near
     *  the ground. */
    private void creep(float w) {
        // Below windiness 0.08 nothing creeps.
        if (w < 0.08f) return;
        for (int n = 0; n < 8; n++) {
            float a = random.next() * Mth.TWO_PI;
            float d = 14f * (float) Math.sqrt(random.next());
            double x = camX + Mth.cos(a) * d;
            double z = camZ + Mth.sin(a) * d;
            int wx = Mth.floor(x), wz = Mth.floor(z);
            CoverChunk chunk = cover.chunkAt(wx, wz);
            // Eight tries within 14 blocks. Each is kept with chance windiness × 1.2 × local gust.
            if (chunk == null || !chunk.surveyed() || random.next() > w * 1.2f * weather.gustAt(x, z)) continue;
            int col = CoverChunk.index(wx, wz);
            float depth = chunk.depth(0, col), base = chunk.base(0, col);
            // Creep takes slightly shallower and less packed snow than spindrift does.
            if (depth < 0.02f || chunk.packed(0, col) > 0.5f) continue;
            if (base < air.top(x, z) - 0.01f) continue;    // only uncovered snow can raise dust
            double y = base + depth;
            air.sample(x, y + 0.2, z, scratch);
            // Grains move at 70% of the wind with almost no lift. Each try adds 1 or 2 grains,
            // never puffs, living 25 to 50 ticks.
            lift(x, y + 0.01, z, scratch[0] * 0.7f, 0.006f, scratch[2] * 0.7f, 0.004f,
                    random.next() < 0.5f ? 1 : 2, random.range(25f, 50f), 0f);
        }
    }

    /** Wind occasionally shakes snow off tree crowns near the camera; still
     *  air sheds nothing. */
    private void shedCrowns(Level level) {
        float w = weather.windiness();
        // Below windiness 0.2 nothing sheds.
        if (w < 0.2f) return;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int n = 0; n < 4; n++) {
            float a = random.next() * Mth.TWO_PI;
            float d = GALE_RADIUS * (float) Math.sqrt(random.next());
            double x = camX + Mth.cos(a) * d, z = camZ + Mth.sin(a) * d;
            float load = weather.windSpeed * weather.gustAt(x, z);
            // The chance grows by 0.15 per unit of load above 0.25 and caps at 6%. Load 0.45 gives
            // 3%, and 0.65 or more gives 6%.
            if (random.next() > Math.clamp((load - 0.25f) * 0.15f, 0f, 0.06f)) continue;
            int top = air.top(x, z);
            if (top == Integer.MIN_VALUE) continue;        // no known surface
            // Checks the block just under the column's surface height, which is the top of a tree
            // crown when leaves are there.
            cursor.set(Mth.floor(x), top - 1, Mth.floor(z));
            if (!level.getBlockState(cursor).is(BlockTags.LEAVES)) continue;
            // Wind shakes at a fixed force of 0.35.
            shake(level, cursor, 0.35f);
        }
    }

    /**
     * Shakes snow out of a leaf block.
     *
     * @param level level used to check the leaf snow
     * @param leaf the leaf block that received the shake
     * @param force shake force where 0 is a light gust and 1 is a hard hit
     */
    public void shake(Level level, BlockPos leaf, float force) {
        // Nothing happens unless leaf snow and powder are on and LeafSnow.mask reports a nonzero
        // mask for the block.
        if (!settings.leafSnow || !settings.powder
                || LeafSnow.mask(level, leaf) == 0) return;
        double x = leaf.getX() + 0.5, z = leaf.getZ() + 0.5;
        // Force 0.35 puts 9 grains above the crown (4 + 4.9, rounded), 15 beneath it and 1 to 3
        // clumps. Force 1 gives 18, 32 and 1 to 6.
        lift(x, leaf.getY() + 1.02, z, 0f, 0.02f + force * 0.05f, 0f,
                0.02f + force * 0.03f, Math.round(4 + 14 * force), random.range(40f, 80f), 0.45f);
        // Grains fall from below the crown.
        lift(x, leaf.getY() - 0.1, z, 0f, -0.02f, 0f, 0.01f,
                Math.round(6 + 26 * force), random.range(60f, 120f), 0.35f);
        // Heavy clumps drop straight down.
        int clumps = Math.round(1f + 5f * force * random.next());
        // Room is measured after both lifts, so the clumps only use what those left free.
        int room = settings.powderGrains - this.flakes.count((byte) 4);
        for (int n = 0; n < Math.min(clumps, room); n++) {
            int i = this.flakes.add((byte) 4, leaf.getX() + random.range(0.1f, 0.9f), leaf.getY() - 0.05,
                    leaf.getZ() + random.range(0.1f, 0.9f));
            if (i < 0) return;
            // Clumps reuse the clump shapes 4 and 5, fall at 0.08 to 0.12 and barely sway.
            this.flakes.shape[i] = random.next() < 0.5f ? (byte) 4 : (byte) 5;
            this.flakes.size[i] = random.range(3f, 6f);
            this.flakes.fall[i] = random.range(0.08f, 0.12f);
            this.flakes.sway[i] = random.range(0.001f, 0.004f);
            this.flakes.swing[i] = random.range(0.1f, 0.3f);
            this.flakes.phase[i] = random.next() * Mth.TWO_PI;
            this.flakes.spinRate[i] = random.signed() * 0.2f;
            this.flakes.vx[i] = random.signed() * 0.01f;
            this.flakes.vy[i] = -0.03f;
            this.flakes.vz[i] = random.signed() * 0.01f;
            // Clumps have a fixed life of 100 ticks instead of a random one.
            this.flakes.life[i] = 100f;
            this.flakes.light[i] = 15 << 20;
        }
    }

    // ---- terrain deformation --------------------------------------------

    /**
     * Applies an explosion-like blast to air, cover, and powder.
     *
     * @param x world X center
     * @param y world Y center
     * @param z world Z center
     * @param radius horizontal influence radius in blocks
     * @param power blast strength
     */
    public void blast(double x, double y, double z, float radius, float power) {
        // The air always takes the blast. The cover and powder respond only when enabled.
        air.blast(x, y, z, radius, power);
        if (!settings.cover) return;
        // The cover returns the columns it stripped, each with its position and the amount
        // removed.
        List<SnowCover.Blown> blown = cover.blast(x, y, z, radius, 1f);
        if (!settings.powder) return;
        float total = 0;
        for (SnowCover.Blown column : blown) {
            double dx = column.x() - x, dz = column.z() - z;
            // A floor of 0.3 keeps the outward direction finite for a column at the centre.
            double distance = Math.max(0.3, Math.sqrt(dx * dx + dz * dz));
            // The outward push falls linearly from 0.55 × power at the centre to zero at 1.5 ×
            // radius. With radius 4, a column 3 blocks out gets half.
            float push = power * 0.55f * (float) (1 - Math.min(1.0, distance / (radius * 1.5)));
            // More grains for more snow blown off the column.
            int count = Math.min(500, 24 + Math.round(column.amount() * 3500f));
            lift(column.x(), column.y(), column.z(),
                    (float) (dx / distance) * push, 0.14f + power * 0.5f, (float) (dz / distance) * push,
                    0.07f + power * 0.14f, count, 260f, 0.4f);
            total += column.amount();
        }
        // A central burst follows once more than 0.01 of snow in total was blown off: 60 + 600 ×
        // total grains, up to 400, mostly puffs.
        if (total > 0.01f) {
            lift(x, y, z, 0, 0.1f + power * 0.25f, 0,
                    0.16f + power * 0.2f, Math.min(400, 60 + Math.round(total * 600f)), 320f, 0.85f);
        }
    }

    /** Carves a footprint and kicks up powder according to the footing. */
    public void step(Level level, double x, double y, double z,
                     float vx, float vz, float radius, float weight) {
        if (!settings.cover || !settings.footprints) return;
        float speed = (float) Math.sqrt(vx * vx + vz * vz);
        // Direction is zero when the walker is nearly still, so the carve has no forward bias.
        float dirX = speed > 1e-4f ? vx / speed : 0f, dirZ = speed > 1e-4f ? vz / speed : 0f;
        // Slip grows with speed, capped.
        float forward = 1f + Math.min(1.5f, speed * 5f);
        SnowCover.Step carve = cover.step(level, x, y, z, dirX, dirZ, forward, radius, weight);
        float amount = carve.depth();
        // No powder for steps that carved nothing or moved no faster than 0.05.
        if (!settings.powder || amount <= 0 || speed <= 0.05f) return;
        // Speed 0.2 and depth 0.1 give 0.2 + 0.8 × 0.6 = 0.68, then 0.2 × 30 × 0.68 ≈ 4 grains.
        // The count never exceeds 14.
        int count = Math.round(Math.min(14, speed * 30f * (0.2f + 0.8f * Math.min(1f, amount * 6f))));
        // Ice sprays low and ahead, deep snow throws more and higher grains ahead, and other
        // footing puffs at the foot itself.
        switch (carve.footing()) {
            case ICE -> lift(x + dirX * radius, y + 0.02, z + dirZ * radius,
                    vx * 0.9f, 0.02f + speed * 0.06f, vz * 0.9f, 0.02f, count, 40f);
            case DEEP -> lift(x + dirX * radius, y + 0.08, z + dirZ * radius,
                    vx * 0.6f, 0.07f + speed * 0.3f, vz * 0.6f, 0.04f, count + 4, 70f);
            default -> lift(x, y + 0.05, z, vx * 0.4f, 0.05f + speed * 0.25f, vz * 0.4f,
                    0.03f, count, 60f);
        }
    }

    /** Landing impact: a wider carve plus a ring of powder. */
    public void land(Level level, double x, double y, double z,
                     float width, float speed) {
        if (!settings.cover || !settings.footprints) return;
        // Landing carves without direction over 55% of the body width, with weight 1.5.
        SnowCover.Step carve = cover.step(level, x, y, z, 0, 0, 1f, width * 0.55f, 1.5f);
        float amount = carve.depth();
        if (!settings.powder || amount <= 0.02f) return;
        // Speed 0.5 gives 35 grains. Integer division puts 4 at each of 8 points spaced evenly on
        // a ring at 0.4 of the width.
        int count = Math.round(Math.min(60f, speed * 70f));
        for (int i = 0; i < 8; i++) {
            float a = i * Mth.TWO_PI / 8f;
            lift(x + Mth.cos(a) * width * 0.4f, y + 0.05, z + Mth.sin(a) * width * 0.4f,
                    Mth.cos(a) * 0.1f, 0.06f + speed * 0.1f, Mth.sin(a) * 0.1f, 0.03f, count / 8, 80f);
        }
    }

    public void wake(double x, double y, double z, float dx, float dy, float dz, float radius, float strength) {
        // Halves the radius before passing it to the air.
        air.wake(x, y, z, dx, dy, dz, radius * 0.5f, strength);
    }
}
