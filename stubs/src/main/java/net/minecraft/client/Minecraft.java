// Stand-in for Minecraft's Minecraft (net.minecraft.client): the client singleton the host creates; holds the renderers and managers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    @Nullable public ClientLevel level;
    @Nullable public LocalPlayer player;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    /**
     * Fixed size; vanilla's window follows the real display and resizes.
     */
    private final Window window = new Window(1920, 1080);
    private final ResourceManager resourceManager = ResourceManager.CLASSPATH;
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final ModelManager modelManager = new ModelManager(textureManager, resourceManager);
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private BlockColors blockColors = new BlockColors();
    @Nullable private SoundManager soundManager;
    @Nullable private MinecraftServer singleplayerServer;
    @Nullable private ServerData currentServer;
    private boolean pause;

    /** Makes this the instance and the calling thread the render thread. Call reloadResourcePacks() once mods are loaded. */
    public Minecraft(File gameDirectory) {
        instance = this;
        RenderSystem.initRenderThread();
        this.gameDirectory = gameDirectory;
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
    }

    public static Minecraft getInstance() { return instance; }

    /** Registers block colours and bakes block models (posting the mods' colour and model events), then re-meshes. */
    public CompletableFuture<Void> reloadResourcePacks() {
        // Before the first reload getBlockColors() holds an empty map, so every tint is -1;
        // vanilla builds its defaults once, in its constructor.
        blockColors = BlockColors.createDefault();
        modelManager.reload();
        levelRenderer.allChanged();
        // Reloads synchronously and returns a completed future; vanilla's reload runs
        // asynchronously and completes later.
        return CompletableFuture.completedFuture(null);
    }

    /** Sets the client level (or null) and resets the level renderer, as joining a world does. */
    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        levelRenderer.setLevel(level);
    }

    public Window getWindow() { return window; }


    public TextureManager getTextureManager() { return textureManager; }

    public ModelManager getModelManager() { return modelManager; }

    public BlockColors getBlockColors() { return blockColors; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public SoundManager getSoundManager() { return soundManager; }

    public void setSoundManager(SoundManager soundManager) { this.soundManager = soundManager; }

    @Nullable
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(@Nullable MinecraftServer server) { this.singleplayerServer = server; }

    @Nullable
    public ServerData getCurrentServer() { return currentServer; }


    /**
     * Never set here, so always false; vanilla pauses a singleplayer game under a pausing menu.
     */
    public boolean isPaused() { return pause; }

}
