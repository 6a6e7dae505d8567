// Stand-in for Minecraft's LevelData (net.minecraft.world.level.storage, with ServerLevelData's weather timers): only the members Hoarfrost and the host use.
package net.minecraft.world.level.storage;

/** The world's clock and weather flags; one object shared by the server and client views. */
public class LevelData {
    private long gameTime, dayTime;
    private boolean raining, thundering;
    private int rainTime, thunderTime, clearWeatherTime;
    /** The doDaylightCycle and doWeatherCycle game rules. */
    public boolean daylightCycle = true, weatherCycle = true;

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public int getRainTime() { return rainTime; }
    public int getThunderTime() { return thunderTime; }
    public int getClearWeatherTime() { return clearWeatherTime; }
    public void setGameTime(long t) { gameTime = t; }
    public void setDayTime(long t) { dayTime = t; }
    public void setRaining(boolean b) { raining = b; }
    public void setThundering(boolean b) { thundering = b; }
    public void setRainTime(int t) { rainTime = t; }
    public void setThunderTime(int t) { thunderTime = t; }
    public void setClearWeatherTime(int t) { clearWeatherTime = t; }
}
