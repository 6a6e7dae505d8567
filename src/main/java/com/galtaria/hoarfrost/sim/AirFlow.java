package com.galtaria.hoarfrost.sim;

import com.galtaria.hoarfrost.compat.SubLevelRoofs;
import com.galtaria.hoarfrost.weather.Noise;
import com.galtaria.hoarfrost.weather.SnowConditions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The local wind field: the air moving around the terrain near the camera.
 *
 * <p>Every drift effect asks this one object the same question: how is the air moving at this
 * point? To answer it without running fluid dynamics, the field bends the global storm wind
 * around the terrain using cheap ingredients:
 *
 * <ul>
 *   <li>a height field carries all the shapes - terrain, trees, halls, ridges - so every obstacle
 *       in the view produces its own bend,
 *   <li>a per-column sheltered-roof height does the upwind "ray march" once, rather than every
 *       particle tracing its own backwards,
 *   <li>above the ground the wind follows a log profile,
 *   <li>on slopes the flow climbs or plunges along the hill, and leans around hillsides,
 *   <li>gusts and turbulence add what real air always has.
 * </ul>
 *
 * <p>Consumers read the air at their own world position; the grid is rebuilt when the camera
 * moves far enough, the wind turns, or a refresh interval passes, and crossfades in between, so
 * query cost is a handful of array reads with no allocation. Any position outside the grid
 * gets the global wind.
 */
public final class AirFlow {
    /** Half the grid's side, in columns. */
    public static final int HALF = 76;

    /**
     * 152 columns a side. The 38 snow patches of 4 columns also cover exactly these 152 columns.
     */
    private static final int SIZE = HALF * 2;
    /** How far upwind (in columns) a structure can shelter a point: the ray-march reach. */
    private static final int SHADOW_REACH = 12;
    /** Ticks between refreshes while the camera stays in one place. */
    private static final int REFRESH = 20;
    /** Updates over which a fresh refresh blends in, so the grid never snaps underfoot. */
    private static final float BLEND_TICKS = 40f;

    /** Eddy cell size in blocks. */
    private static final int EDDY_CELL = 4;
    /** Eddy volume extent around the camera, in cells. */
    private static final int EDDY_HALF_XZ = 9;
    private static final int EDDY_HALF_Y = 5;
    /**
     * 19 cells across and 11 high, so the eddy volume spans 76 by 44 blocks around the camera.
     */
    private static final int EDDY_X = EDDY_HALF_XZ * 2 + 1;
    private static final int EDDY_Y = EDDY_HALF_Y * 2 + 1;
    /** Noise seed of the eddy field; the next two seeds give the other components. */
    private static final int EDDY_SEED = 31249;

    /** Normalises the log profile so that about ten blocks of rise over the 0.35 roughness give 1. */
    private static final float LOG_TOP = (float) Math.log1p(28.571428571428573);

    // World-space layout of the grid; index = gz * SIZE + gx.
    private final int[] heightBlocking = new int[SIZE * SIZE];
    private final int[] heightGround = new int[SIZE * SIZE];
    private final float[] shadow = new float[SIZE * SIZE];
    private final float[] slope = new float[SIZE * SIZE];
    private final float[] side = new float[SIZE * SIZE];
    private final float[] smooth = new float[SIZE * SIZE];
    private final float[] blurLine = new float[SIZE];

    // The previous layout, snapshotted at every grid shift so the new one blends in smoothly.
    private final float[] prevShadow = new float[SIZE * SIZE];
    private final float[] prevSlope = new float[SIZE * SIZE];
    private final float[] prevSide = new float[SIZE * SIZE];
    private float blend = 1f;
    /**
     * One flag per 4x4 patch, 38 patches a side, indexed sz * 38 + sx.
     */
    private final boolean[] snowy = new boolean[38 * 38];

    /** Eddy field: EDDY_X * EDDY_Y * EDDY_X cells, three floats each. */
    private final float[] eddies =
            new float[EDDY_X * EDDY_Y * EDDY_X * 3];

    private int eddyOriginX, eddyOriginY, eddyOriginZ;

    /**
     * The MIN_VALUE sentinel makes the first update count as moved, so heights are always read
     * before any mask is built.
     */
    private int originX = Integer.MIN_VALUE, originZ;
    /**
     * NaN fails every comparison, so the first update always counts as a wind shift.
     */
    private float gridDirX = Float.NaN, gridDirZ;
    private int sinceRefresh;
    private int ticks;
    private SnowConditions weather;

    // Cached lerp state for the point currently being sampled.
    private int lerpIndex;
    private float lerpX, lerpZ;

    /** An actor's disturbance of the air, reported afresh for every update. */
    private static final class Wake {
        final double x, y, z;
        final float vx, vy, vz;
        final float radius, height;

        Wake(double x, double y, double z, float vx, float vy, float vz, float radius, float height) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.radius = radius;
            this.height = height;
        }
    }

    private final List<Wake> wakes = new ArrayList<>();

    private static final class Blast {
        final double x, y, z;
        final float radius, strength;
        int age;

        Blast(double x, double y, double z, float radius, float strength) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.strength = strength;
        }
    }

    private final List<Blast> blasts = new ArrayList<>();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final SubLevelRoofs roofs = new SubLevelRoofs();

    /**
     * Called with the camera position. Rebuilds the field when the camera has moved far enough
     * (or the wind turned, or enough ticks passed for the ground to have changed); otherwise
     * keeps the existing field and just ripples the eddies with time.
     */
    public void update(Level level, SnowConditions weather, double cameraX, double cameraY,
                       double cameraZ, BiPredicate<Level, BlockPos> snowSample) {
        this.weather = weather;
        int cx = Mth.floor(cameraX);
        int cz = Mth.floor(cameraZ);
        sinceRefresh++;
        // The camera sits at grid column HALF after a re-centre, and it may wander 8 columns
        // before the next one. Consumers near the camera therefore keep at least 68 columns of
        // field on every side.
        boolean moved = originX == Integer.MIN_VALUE
                || Math.abs(cx - HALF - originX) > 8
                || Math.abs(cz - HALF - originZ) > 8;
        // Turning the wind while stationary bends the field: refresh, not just ripple.
        boolean windShifted = Float.isNaN(gridDirX)
                || gridDirX * weather.windDirX + gridDirZ * weather.windDirZ < 0.9995f;
        // Each update advances 1/40, so a fade takes 40 updates. Periodic refreshes come every 20,
        // so a resting camera is usually mid-fade, around 0.5, when the next one arrives.
        if (blend < 1f) {
            blend = Math.min(1f, blend + 1f / BLEND_TICKS);
        }
        if (moved || windShifted || sinceRefresh >= REFRESH) {
            // A wind-only shift keeps the stored heights and snow flags; only the wind-dependent
            // masks are rebuilt.
            boolean heightsChanged = moved || sinceRefresh >= REFRESH;
            sinceRefresh = 0;
            // A re-centre takes the new layout at once; anything else snapshots the current
            // layout so the rebuild fades in over BLEND_TICKS.
            if (moved) {
                blend = 1f;
            } else {
                for (int i = 0; i < SIZE * SIZE; i++) {
                    // This stores the mix currently on screen, not the bare previous layout. A
                    // refresh that lands mid-fade then starts from what consumers actually saw.
                    prevShadow[i] += (shadow[i] - prevShadow[i]) * blend;
                    prevSlope[i] += (slope[i] - prevSlope[i]) * blend;
                    prevSide[i] += (side[i] - prevSide[i]) * blend;
                }
                blend = 0f;
            }
            // Without a re-centre the origin stays put, so the old and new arrays describe the
            // same columns and can be crossfaded cell by cell.
            refresh(level, moved ? cx - HALF : originX, moved ? cz - HALF : originZ, heightsChanged, snowSample);
            if (moved) {
                // After a re-centre the old arrays describe other columns. Copying the new layout
                // makes both halves agree, so blended() reads it unchanged.
                System.arraycopy(shadow, 0, prevShadow, 0, SIZE * SIZE);
                System.arraycopy(slope, 0, prevSlope, 0, SIZE * SIZE);
                System.arraycopy(side, 0, prevSide, 0, SIZE * SIZE);
            }
        }
        roofs.update(level, cameraX, cameraZ, HALF, ++ticks);
        updateEddies(cameraX, cameraY, cameraZ);
        for (int i = blasts.size() - 1; i >= 0; i--) {
            // By age 51 the blast's fade factor is e^-8.5, about 0.0002.
            if (++blasts.get(i).age > 50) {
                blasts.remove(i);
            }
        }
        // Wakes last only until the next update. A source that stops reporting stops stirring the
        // air one update later.
        wakes.clear(); // the source re-reports while it moves
    }

    /**
     * Rebuild the obstacle layout around the new origin. Heights and snow cover are reread only
     * when asked; the masks (shadow/slope/side) are derived from the heights and regenerate
     * every time.
     */
    private void refresh(Level level, int newOriginX, int newOriginZ, boolean reread,
                         BiPredicate<Level, BlockPos> snowSample) {
        originX = newOriginX;
        originZ = newOriginZ;
        if (reread) {
            for (int gz = 0; gz < SIZE; gz++) {
                for (int gx = 0; gx < SIZE; gx++) {
                    int wx = originX + gx;
                    int wz = originZ + gz;
                    heightBlocking[gz * SIZE + gx] =
                            level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz);
                    heightGround[gz * SIZE + gx] =
                            level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
                }
            }
            // Snow cover is sampled once per 4x4 patch, at the top of its centre column.
            for (int sz = 0; sz < 38; sz++) {
                for (int sx = 0; sx < 38; sx++) {
                    // Patch centres sit at column sz * 4 + 2. The last one is 150, still inside
                    // the 152-column grid.
                    int wx = originX + sx * EDDY_CELL + EDDY_CELL / 2;
                    int wz = originZ + sz * EDDY_CELL + EDDY_CELL / 2;
                    pos.set(wx, heightBlocking[(sz * EDDY_CELL + EDDY_CELL / 2) * SIZE + sx * EDDY_CELL + EDDY_CELL / 2], wz);
                    snowy[sz * 38 + sx] = snowSample.test(level, pos);
                }
            }
        }
        gridDirX = weather.windDirX;
        gridDirZ = weather.windDirZ;
        // Build the blurred obstacle field the slope/side masks read, then per cell: a short
        // upwind ray-march for the shelter height (dropping 0.2 per column) and central
        // differences along and across the wind.
        for (int i = 0; i < SIZE * SIZE; i++) {
            // Fill from the raw obstacle heights; blurSmooth() then softens this copy in place.
            smooth[i] = obstacle(i % SIZE, i / SIZE);
        }
        blurSmooth();
        float dx = gridDirX;
        float dz = gridDirZ;
        for (int gz = 0; gz < SIZE; gz++) {
            for (int gx = 0; gx < SIZE; gx++) {
                int index = gz * SIZE + gx;
                // Starting 64 below the ground means the column's own surface never counts as
                // shelter. Only an upwind obstacle raises it.
                float shadowHeight = heightGround[index] - 64f;
                for (int step = 1; step <= SHADOW_REACH; step++) {
                    // Marching against the wind: step k looks k columns upwind, rounded to the
                    // nearest column.
                    int ux = Math.round(gx - dx * step);
                    int uz = Math.round(gz - dz * step);
                    // Near the upwind edge the march stops early, so those columns see shelter
                    // from fewer columns.
                    if (ux < 0 || uz < 0 || ux >= SIZE || uz >= SIZE) {
                        break;
                    }
                    // Each column of distance lowers an obstacle by 0.2. A 3-block wall 5 columns
                    // upwind still reaches 2 blocks above level ground there.
                    shadowHeight = Math.max(shadowHeight, obstacle(ux, uz) - step * 0.2f);
                }
                shadow[index] = shadowHeight;
                // Central difference over 4 columns along the wind, scaled to rise per column.
                // Ground rising 1 block per column downwind gives +1: an upwind-facing slope the
                // air climbs.
                slope[index] = (smoothAt(gx + 2 * dx, gz + 2 * dz) - smoothAt(gx - 2 * dx, gz - 2 * dz)) * 0.25f;
                // The same difference taken across the wind, along (-dz, dx), the direction the
                // cross push in sample() uses.
                side[index] = (smoothAt(gx - 2 * dz, gz + 2 * dx) - smoothAt(gx + 2 * dz, gz - 2 * dx)) * 0.25f;
            }
        }
        // Shelter is blurred too, so its edge fades over a few columns instead of stepping.
        blur(shadow);
    }

    /** Two separable 5-point passes over the obstacle field, so tiny humps fade out of the
     * slope and side masks. */
    private void blurSmooth() {
        blur(smooth);
    }

    private void blur(float[] field) {
        for (int pass = 0; pass < 2; pass++) {
            for (int axis = 0; axis < 2; axis++) {
                for (int line = 0; line < SIZE; line++) {
                    for (int k = 0; k < SIZE; k++) {
                        float sum = 0;
                        int n = 0;
                        for (int o = -2; o <= 2; o++) {
                            int at = k + o;
                            if (at >= 0 && at < SIZE) {
                                // Near the edges only in-range taps count. A border cell averages
                                // 3 values rather than 5, so the field is not pulled towards zero
                                // there.
                                sum += axis == 0 ? field[line * SIZE + at] : field[at * SIZE + line];
                                n++;
                            }
                        }
                        // Results go to a scratch line first. Writing in place would feed
                        // already-blurred neighbours into the rest of the line.
                        blurLine[k] = sum / n;
                    }
                    for (int k = 0; k < SIZE; k++) {
                        if (axis == 0) {
                            field[line * SIZE + k] = blurLine[k];
                        } else {
                            field[k * SIZE + line] = blurLine[k];
                        }
                    }
                }
            }
        }
    }

    /** Height that wind actually meets: the ground plus 55% of what leaves add on top of it. */
    private float obstacle(int gx, int gz) {
        int index = gz * SIZE + gx;
        // Ground 64 under a canopy topping at 70 gives 64 + 6 * 0.55 = 67.3.
        return heightGround[index] + (heightBlocking[index] - heightGround[index]) * 0.55f;
    }

    private float smoothAt(float gx, float gz) {
        // Offsets of ±2 columns can fall outside the grid; they take the nearest edge cell
        // instead.
        int x = Math.clamp(Math.round(gx), 0, SIZE - 1);
        int z = Math.clamp(Math.round(gz), 0, SIZE - 1);
        return smooth[z * SIZE + x];
    }

    private void updateEddies(double cameraX, double cameraY, double cameraZ) {
        eddyOriginX = Math.floorDiv(Mth.floor(cameraX), EDDY_CELL) - EDDY_HALF_XZ;
        eddyOriginY = Math.floorDiv(Mth.floor(cameraY), EDDY_CELL) - EDDY_HALF_Y;
        eddyOriginZ = Math.floorDiv(Mth.floor(cameraZ), EDDY_CELL) - EDDY_HALF_XZ;
        double t = weather.time / 70.0;
        for (int ez = 0; ez < EDDY_X; ez++) {
            for (int ey = 0; ey < EDDY_Y; ey++) {
                for (int ex = 0; ex < EDDY_X; ex++) {
                    // Fixed wavelengths in wind-co-moving space: eddies drift with the air
                    // instead of sliding under it as the camera brings new cells into view.
                    double nx = ((eddyOriginX + ex) * EDDY_CELL - weather.driftX) / 7.0;
                    double ny = (eddyOriginY + ey) * EDDY_CELL / 7.0 + t;
                    double nz = ((eddyOriginZ + ez) * EDDY_CELL - weather.driftZ) / 7.0;
                    int index = ((ez * EDDY_Y + ey) * EDDY_X + ex) * 3;
                    eddies[index] = Noise.value(nx, ny, nz, EDDY_SEED) * 2f - 1f;
                    // Lift components stay gentler: real eddies recirculate mostly sideways.
                    eddies[index + 1] = (Noise.value(nx, ny, nz, EDDY_SEED + 1) * 2f - 1f) * 0.6f;
                    eddies[index + 2] = Noise.value(nx, ny, nz, EDDY_SEED + 2) * 2f - 1f;
                }
            }
        }
    }

    /** An explosion blasts the powder around the point, then the wind drags it back. */
    public void blast(double x, double y, double z, float radius, float strength) {
        blasts.add(new Blast(x, y, z, radius, strength));
    }

    /** An actor currently displacing air, as reported by whoever owns the actor. */
    public void wake(double x, double y, double z, float vx, float vy, float vz, float radius,
                     float height) {
        // Squared speed 1e-4 is 0.01 blocks per tick; slower actors are ignored.
        if (vx * vx + vy * vy + vz * vz > 1e-4f) {
            wakes.add(new Wake(x, y, z, vx, vy, vz, radius, height));
        }
    }

    private int index(double x, double z) {
        int gx = Mth.floor(x) - originX;
        int gz = Mth.floor(z) - originZ;
        if (gx < 0 || gz < 0 || gx >= SIZE || gz >= SIZE) {
            return -1;
        }
        return gz * SIZE + gx;
    }

    /** Top of the blocking surface (or a lifted roof) over this column,
     * {@link Integer#MIN_VALUE} outside the field. */
    public int top(double x, double z) {
        int i = index(x, z);
        if (i < 0) {
            return Integer.MIN_VALUE;
        }
        SubLevelRoofs.Roof roof = roofs.at(Mth.floor(x), Mth.floor(z));
        return roof != null ? Math.max(heightBlocking[i], roof.height()) : heightBlocking[i];
    }

    /** Does this point sit inside a lifted structure? */
    public boolean inStructure(Level level, double x, double y, double z) {
        return roofs.solid(level, x, y, z);
    }

    /** Was the 4x4 patch around this column found snowy at the last reread? */
    public boolean snowy(double x, double z) {
        int gx = Mth.floor(x) - originX;
        int gz = Mth.floor(z) - originZ;
        if (gx < 0 || gz < 0 || gx >= SIZE || gz >= SIZE) {
            return false;
        }
        // Grid columns are never negative here, so >> 2 is the 4-column patch index, 0 to 37.
        return snowy[(gz >> 2) * 38 + (gx >> 2)];
    }

    /** Is this point inside the field's reach? */
    public boolean covers(double x, double z) {
        return index(x, z) >= 0;
    }

    /**
     * Write the local velocity components into {@code out}[0..2] (blocks per tick, y up).
     * Positions outside the field start from the global wind.
     */
    public void sample(double x, double y, double z, float[] out) {
        SnowConditions w = weather;
        float gust = w.gustAt(x, z);
        float speed = w.windSpeed * gust;
        float vx = w.windDirX;
        float vz = w.windDirZ;
        float vy = 0f;

        if (!covers(x, z)) {
            // Beyond the field: straight global wind.
            vx *= speed;
            vz *= speed;
        } else {
            prepare(x, z);
            float smoothGround = lerp(smooth);
            // Height above whichever is higher, blurred terrain or actual ground. Steep spots
            // never read as deeper than the real surface.
            float above = (float) (y - Math.max(smoothGround, lerp(heightGround)));
            float factor;
            // The half-block margin keeps a point resting on top of the canopy in the
            // boundary-layer branch.
            if (y < lerp(heightBlocking) - 0.5f) {
                // Below the canopy top: a little more air moves among the leaves than under
                // solid cover.
                boolean gap = y >= lerp(heightGround);
                factor = gap ? 0.26f : 0.18f;
            } else {
                // The boundary layer: a log profile over a 0.35 roughness length, clamped
                // between 18% and full speed. A point below the blurred terrain, in a hollow,
                // reads as height 0.
                float profile = (float) Math.log1p(Math.max(above, 0f) / 0.35f) / LOG_TOP;
                // 10 blocks up gives log1p(10 / 0.35) / LOG_TOP = 1. One block up gives 1.35 /
                // 3.39, about 0.40.
                factor = Math.clamp(profile, 0.18f, 1f);
            }
            // Shelter and slopes read the crossfaded layout, so a refresh never changes the air
            // in a single step.
            float backflow = 0f;
            // Positive means the sheltering surface is above this point.
            float shadowHeight = (float) (blended(shadow, prevShadow) - y);
            if (shadowHeight > 0f) {
                // Sheltered: the wind drops to about a fifth, with a weak flow back against it
                // that fades higher up.
                float k = smoothstep(0f, 1.5f, shadowHeight);
                factor *= 1f - 0.78f * k;
                // Fully sheltered at ground level: factor 0.18 * 0.22 ≈ 0.04 less backflow 0.22.
                // The air moves against the wind at about 18% of speed. Backflow halves between 1
                // and 3 blocks up.
                backflow = 0.22f * k * (1f - 0.5f * smoothstep(1f, 3f, above));
            }
            // Negative when backflow outweighs the remaining factor, so the flow reverses.
            float horizontal = speed * (factor - backflow);
            vx = w.windDirX * horizontal;
            vz = w.windDirZ * horizontal;

            // Hillsides and mounds: the flow climbs or plunges along the terrain near the ground,
            // fading a couple of blocks up; and it leans around the ends of the hill instead of
            // piling straight up one side.
            float slopeNear = smoothstep(-1f, 0f, above);
            // slopeNear rises from 0 one block below the smoothed surface to 1 at it, so buried
            // points get no slope flow.
            if (slopeNear > 0f) {
                float decay = (float) Math.exp(-Math.max(above, 0f) / 2.5f);
                // Slopes are clamped to -1.2..1.5 first. On a 1-per-column climb at the surface,
                // vy is 0.45 * speed, falling to e^-1 of that 2.5 blocks up.
                vy += speed * Math.clamp(blended(slope, prevSlope), -1.2f, 1.5f) * 0.45f * decay * slopeNear;
                float sideSlope = Math.clamp(blended(side, prevSide), -2f, 2f);
                float cross = -sideSlope * speed * 0.3f * (float) Math.exp(-Math.max(above, 0f) / 3f) * slopeNear;
                // The cross push runs perpendicular to the wind, turning the flow away from the
                // side where the terrain rises.
                vx += -w.windDirZ * cross;
                vz += w.windDirX * cross;
            }
        }

        // Even in calm air there is a 0.004 floor, scaled by turbulence. Eddies are skipped only
        // when this is not positive.
        float eddyStrength = (0.004f + speed * 0.4f) * w.turbulence;
        if (eddyStrength > 0f) {
            // out serves as scratch for the eddy vector before its final write, so it must hold
            // three floats.
            sampleEddies(x, y, z, out);
            vx += out[0] * eddyStrength;
            vy += out[1] * eddyStrength;
            vz += out[2] * eddyStrength;
        }

        // Explosions: a radial push fading out towards 2.5 blast radii, plus an upward burst;
        // both fade with the blast's age.
        for (Blast blast : blasts) {
            double bdx = x - blast.x;
            double bdy = y - blast.y;
            double bdz = z - blast.z;
            double r2 = bdx * bdx + bdy * bdy + bdz * bdz;
            float radius = blast.radius * 2.5f; // the push reaches past the blast radius
            // Points at the blast centre are skipped so the division by r below never sees zero.
            if (r2 >= radius * radius || r2 < 1e-6) {
                continue;
            }
            float r = (float) Math.sqrt(r2);
            float t = 1f - r / radius; // falls off quadratically towards the edge
            float fade = (float) Math.exp(-blast.age / 6f); // e^-1 after six updates
            // Multiplying by the offset undoes the 1/r, so the push's size is strength * t² *
            // fade. At half of 2.5 radii on the first update, it is strength / 4.
            float push = blast.strength * t * t * fade / r;
            vx += (float) bdx * push;
            // The upward burst adds half of that size again.
            vy += (float) bdy * push + push * r * 0.5f; // plus an upward burst
            vz += (float) bdz * push;
        }

        // Actor wakes: air dragged along with the actor, with a little lift while it moves
        // horizontally.
        for (Wake wake : wakes) {
            double wdx = x - wake.x;
            double wdz = z - wake.z;
            double wdy = y - wake.y;
            // Wakes act only from 0.3 below the actor's base to 0.3 above its height.
            if (wdy < -0.3 || wdy > wake.height + 0.3) {
                continue;
            }
            double r2 = wdx * wdx + wdz * wdz;
            float radius = wake.radius + 0.8f;
            if (r2 >= radius * radius) {
                continue;
            }
            float t = 1f - (float) Math.sqrt(r2) / radius;
            vx += wake.vx * 0.7f * t;
            // Lift grows with horizontal speed and saturates at 0.02 * t once |vx| + |vz| reaches
            // 1.
            vy += wake.vy * 0.4f * t + 0.02f * t * Math.min(1f, Math.abs(wake.vx) + Math.abs(wake.vz));
            vz += wake.vz * 0.7f * t;
        }

        out[0] = vx;
        out[1] = vy;
        out[2] = vz;
    }

    private void prepare(double x, double z) {
        // Cell values sit at column centres, hence the half-block offset.
        float fx = (float) (x - originX - 0.5);
        float fz = (float) (z - originZ - 0.5);
        // Clamping below SIZE - 1 keeps i + 1 and i + SIZE + 1 inside the arrays. Points near the
        // edge take edge values.
        fx = Math.clamp(fx, 0f, SIZE - 1.001f);
        fz = Math.clamp(fz, 0f, SIZE - 1.001f);
        int cx = (int) fx;
        int cz = (int) fz;
        lerpIndex = cz * SIZE + cx;
        lerpX = fx - cx;
        lerpZ = fz - cz;
    }

    private float lerp(int[] field) {
        int i = lerpIndex;
        float top = field[i] + (field[i + 1] - field[i]) * lerpX;
        float bottom = field[i + SIZE] + (field[i + SIZE + 1] - field[i + SIZE]) * lerpX;
        return top + (bottom - top) * lerpZ;
    }

    private float lerp(float[] field) {
        int i = lerpIndex;
        float top = field[i] + (field[i + 1] - field[i]) * lerpX;
        float bottom = field[i + SIZE] + (field[i + SIZE + 1] - field[i + SIZE]) * lerpX;
        return top + (bottom - top) * lerpZ;
    }

    /** Bilinear value that crossfades from the previous layout while a refresh blends in. */
    private float blended(float[] now, float[] prev) {
        float fresh = lerp(now);
        // At blend 0 this is the previous layout exactly; at 1 the fresh one.
        return blend >= 1f ? fresh : lerp(prev) + (fresh - lerp(prev)) * blend;
    }

    private static float smoothstep(float a, float b, float v) {
        float t = Math.clamp((v - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Trilinear interpolation of the eddy cells around a point. */
    private void sampleEddies(double x, double y, double z, float[] out) {
        float fx = (float) (x / EDDY_CELL) - eddyOriginX;
        float fy = (float) (y / EDDY_CELL) - eddyOriginY;
        float fz = (float) (z / EDDY_CELL) - eddyOriginZ;
        // Points outside the eddy volume take the values of its nearest boundary cells.
        fx = Math.clamp(fx, 0f, EDDY_X - 1.001f);
        fy = Math.clamp(fy, 0f, EDDY_Y - 1.001f);
        fz = Math.clamp(fz, 0f, EDDY_X - 1.001f);
        int cx = (int) fx;
        int cy = (int) fy;
        int cz = (int) fz;
        float tx = fx - cx;
        float ty = fy - cy;
        float tz = fz - cz;

        for (int i = 0; i < 3; i++) {
            float c000 = eddy(cx, cy, cz, i);
            float c100 = eddy(cx + 1, cy, cz, i);
            float c010 = eddy(cx, cy + 1, cz, i);
            float c110 = eddy(cx + 1, cy + 1, cz, i);
            float c001 = eddy(cx, cy, cz + 1, i);
            float c101 = eddy(cx + 1, cy, cz + 1, i);
            float c011 = eddy(cx, cy + 1, cz + 1, i);
            float c111 = eddy(cx + 1, cy + 1, cz + 1, i);
            float x0 = c000 + (c100 - c000) * tx;
            float x1 = c010 + (c110 - c010) * tx;
            float x2 = c001 + (c101 - c001) * tx;
            float x3 = c011 + (c111 - c011) * tx;
            float y0 = x0 + (x1 - x0) * ty;
            float y1 = x2 + (x3 - x2) * ty;
            out[i] = y0 + (y1 - y0) * tz;
        }
    }

    private float eddy(int ex, int ey, int ez, int component) {
        return eddies[((ez * EDDY_Y + ey) * EDDY_X + ex) * 3 + component];
    }

    /** Horizontal speed (blocks/tick) at a point. */
    public float speedAt(double x, double y, double z, float[] scratch) {
        // scratch is overwritten and must hold at least three floats.
        sample(x, y, z, scratch);
        return (float) Math.sqrt(scratch[0] * scratch[0] + scratch[2] * scratch[2]);
    }
}
