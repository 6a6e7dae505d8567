// Stand-in for Minecraft's Options (net.minecraft.client): the render distance and fov options.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    /** Chunk distance the server allows (0 = no limit), as sent on login. */
    public int serverRenderDistance;

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public OptionInstance<Integer> fov() { return fov; }

    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance.get(), serverRenderDistance) : renderDistance.get();
    }
}
