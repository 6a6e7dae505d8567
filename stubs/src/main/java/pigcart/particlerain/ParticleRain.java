// Stand-in for Particle Rain (pigcart.particlerain.ParticleRain): its wind, its snow sound, and (its mixin) no vanilla weather.
package pigcart.particlerain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Vector3f;

public final class ParticleRain {
    // Host read-back: the wind it last asked for at the camera (own = before any mixin), sounds played, weather passes skipped.
    public static final Vector3f ownWind = new Vector3f(), wind = new Vector3f();
    public static int snowSounds, skippedWeather;

    private ParticleRain() { }

    /** The mod's start: it ticks with the client. */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick());
    }

    /** The wind that carries its particles: a steady westerly with some north in it, stronger with rain and thunder. */
    public static Vector3f getWind(double x, double y, double z) {
        var level = Minecraft.getInstance().level;
        float strength = level == null ? 0F : 0.1F + 0.2F * level.getRainLevel(1F) + 0.3F * level.getThunderLevel(1F);
        Vector3f result = new Vector3f(0.9F * strength, -0.05F, 0.44F * strength);
        ownWind.set(result);
        return result;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        wind.set(getWind(mc.player.getX(), mc.player.getY() + 1.62, mc.player.getZ()));
        var pos = mc.player.blockPosition();
        if (mc.level.getGameTime() % 40 != 0 || mc.level.getRainLevel(1F) < 0.2F
                || mc.level.getBiome(pos).value().getPrecipitationAt(pos) != Biome.Precipitation.SNOW) return;
        snowSounds++;
        mc.getSoundManager().play(new SimpleSoundInstance(ResourceLocation.fromNamespaceAndPath("particlerain", "weather.snow"), SoundSource.WEATHER,
                0.3F, 1F, SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }
}
