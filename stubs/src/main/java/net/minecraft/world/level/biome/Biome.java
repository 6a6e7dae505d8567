// Stand-in for Minecraft's Biome (net.minecraft.world.level.biome): only the members Hoarfrost and the host use.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome's climate and colours; temperature falls with height above y=80 as in vanilla (without the noise). */
public final class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;
    private final int skyColor, fogColor, grassColor, foliageColor;

    public Biome(boolean hasPrecipitation, float temperature, int skyColor, int fogColor, int grassColor, int foliageColor) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.skyColor = skyColor;
        this.fogColor = fogColor;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
    }

    /** A biome with vanilla's default overworld colours. */
    public Biome(boolean hasPrecipitation, float temperature) {
        this(hasPrecipitation, temperature, skyColorFor(temperature), 0xC0D8FF, 0x91BD59, 0x77AB2F);
    }

    /** Vanilla's OverworldBiomes.calculateSkyColor. */
    private static int skyColorFor(float temperature) {
        float t = Math.clamp(temperature / 3.0F, -1.0F, 1.0F);
        return java.awt.Color.HSBtoRGB(0.62222224F - t * 0.05F, 0.5F + t * 0.1F, 1.0F) & 0xFFFFFF;
    }

    public boolean hasPrecipitation() { return hasPrecipitation; }
    public float getBaseTemperature() { return temperature; }
    public float getTemperature(BlockPos pos) { return pos.getY() > 80 ? temperature - (pos.getY() - 80) * 0.05F / 40.0F : temperature; }
    public boolean warmEnoughToRain(BlockPos pos) { return getTemperature(pos) >= 0.15F; }
    public boolean coldEnoughToSnow(BlockPos pos) { return !warmEnoughToRain(pos); }
    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }
    public int getSkyColor() { return skyColor; }
    public int getFogColor() { return fogColor; }
    /**
     * The x and z are ignored and one fixed colour is returned, unlike vanilla, which derives
     * grass colour from the biome's climate or an override and lets a colour modifier, such as the
     * swamp's, vary it by position.
     */
    public int getGrassColor(double x, double z) { return grassColor; }
    public int getFoliageColor() { return foliageColor; }

    public enum Precipitation { NONE, RAIN, SNOW }
}
