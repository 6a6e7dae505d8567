// Stand-in for Minecraft's DimensionType (net.minecraft.world.level.dimension): only the members Hoarfrost and the host use.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;
import net.minecraft.util.Mth;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
    /** The overworld's settings, and the nether's (no sky light, a ceiling, fixed time). */
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, -64, 384);
    public static final DimensionType NETHER = new DimensionType(OptionalLong.of(18000L), false, true, 0, 256);

    /** Vanilla's sun angle, 0..1 from noon. */
    public float timeOfDay(long dayTime) {
        double d = Mth.frac(fixedTime.orElse(dayTime) / 24000.0 - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }
}
