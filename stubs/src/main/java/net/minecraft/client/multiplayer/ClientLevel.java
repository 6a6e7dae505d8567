// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): only the members Hoarfrost and the host use.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldStore;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The client's view of a dimension: {@code new ClientLevel(Level.OVERWORLD, store)} over the store its ServerLevel uses. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;
    private int skyFlashTime;

    public ClientLevel(ResourceKey<Level> dimension, WorldStore store) {
        super(dimension, store, true);
        this.chunkSource = new ClientChunkCache(store);
    }

    @Override public ClientChunkCache getChunkSource() { return chunkSource; }
    @Override public List<Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) players.add(p);
        return players;
    }
    public Iterable<Entity> entitiesForRendering() { return entities; }
    /** Adds an entity to the client world (EntityJoinLevelEvent may cancel it). */
    public void addEntity(Entity entity) { addEntityChecked(entity); }

    /** Every change of the shared store reaches here; the level renderer marks the sections around it dirty. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.levelRenderer != null) minecraft.levelRenderer.blockChanged(this, pos, oldState, newState, flags);
    }

    /** As the client's light engine does, marks the render sections the changed light can reach dirty. */
    @Override protected void lightChanged(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.levelRenderer == null) return;
        for (int sx = (pos.getX() - 15) >> 4; sx <= (pos.getX() + 15) >> 4; sx++)
            for (int sy = (pos.getY() - 15) >> 4; sy <= (pos.getY() + 15) >> 4; sy++)
                for (int sz = (pos.getZ() - 15) >> 4; sz <= (pos.getZ() + 15) >> 4; sz++) minecraft.levelRenderer.setSectionDirty(sx, sy, sz, false);
    }

    /** One client tick: the lightning flash fades, entities tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (skyFlashTime > 0) skyFlashTime--;
        tickEntities();
    }

    @Override public void setSkyFlashTime(int time) { skyFlashTime = time; }
    public int getSkyFlashTime() { return skyFlashTime; }

    /** Vanilla's sky colour: the biome's (blended) sky colour by daylight, greyed by rain and thunder, brightened by a lightning flash. */
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        float time = getTimeOfDay(partialTick);
        BlockPos at = BlockPos.containing(pos);
        int rgb = getBlockTint(at, (biome, x, z) -> biome.getSkyColor());
        Vec3 biomeSky = Vec3.fromRGB24(rgb);
        float light = Mth.clamp(Mth.cos(time * Mth.TWO_PI) * 2.0F + 0.5F, 0.0F, 1.0F);
        float r = (float) biomeSky.x * light, g = (float) biomeSky.y * light, b = (float) biomeSky.z * light;
        float rain = getRainLevel(partialTick);
        if (rain > 0.0F) {
            float grey = (r * 0.3F + g * 0.59F + b * 0.11F) * 0.6F, keep = 1.0F - rain * 0.75F;
            r = r * keep + grey * (1.0F - keep); g = g * keep + grey * (1.0F - keep); b = b * keep + grey * (1.0F - keep);
        }
        float thunder = getThunderLevel(partialTick);
        if (thunder > 0.0F) {
            float grey = (r * 0.3F + g * 0.59F + b * 0.11F) * 0.2F, keep = 1.0F - thunder * 0.75F;
            r = r * keep + grey * (1.0F - keep); g = g * keep + grey * (1.0F - keep); b = b * keep + grey * (1.0F - keep);
        }
        if (skyFlashTime > 0) {
            float flash = Math.min(1.0F, skyFlashTime - partialTick) * 0.45F;
            r = r * (1.0F - flash) + 0.8F * flash; g = g * (1.0F - flash) + 0.8F * flash; b = b * (1.0F - flash) + flash;
        }
        return new Vec3(r, g, b);
    }

    /** Vanilla's cloud colour: white by daylight, greyed by rain and thunder. */
    public Vec3 getCloudColor(float partialTick) {
        float time = getTimeOfDay(partialTick);
        float light = Mth.clamp(Mth.cos(time * Mth.TWO_PI) * 2.0F + 0.5F, 0.0F, 1.0F);
        float r = 1.0F, g = 1.0F, b = 1.0F;
        float rain = getRainLevel(partialTick);
        if (rain > 0.0F) {
            float grey = (r * 0.3F + g * 0.59F + b * 0.11F) * 0.6F, keep = 1.0F - rain * 0.95F;
            r = r * keep + grey * (1.0F - keep); g = g * keep + grey * (1.0F - keep); b = b * keep + grey * (1.0F - keep);
        }
        r *= light * 0.9F + 0.1F; g *= light * 0.9F + 0.1F; b *= light * 0.85F + 0.15F;
        float thunder = getThunderLevel(partialTick);
        if (thunder > 0.0F) {
            float grey = (r * 0.3F + g * 0.59F + b * 0.11F) * 0.2F, keep = 1.0F - thunder * 0.95F;
            r = r * keep + grey * (1.0F - keep); g = g * keep + grey * (1.0F - keep); b = b * keep + grey * (1.0F - keep);
        }
        return new Vec3(r, g, b);
    }

    /** Vanilla's daylight factor 0.2..1, lowered by rain and thunder. */
    public float getSkyDarken(float partialTick) {
        float time = getTimeOfDay(partialTick);
        float d = 1.0F - Mth.clamp(1.0F - (Mth.cos(time * Mth.TWO_PI) * 2.0F + 0.2F), 0.0F, 1.0F);
        d *= 1.0F - getRainLevel(partialTick) * 5.0F / 16.0F;
        d *= 1.0F - getThunderLevel(partialTick) * 5.0F / 16.0F;
        return d * 0.8F + 0.2F;
    }
}
