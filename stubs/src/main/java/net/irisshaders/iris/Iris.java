// Stand-in for Iris (net.irisshaders.iris.Iris): the pipeline of the shader pack in use (none while packs are off) and its
// rendering phase; the host turns the pack on and off (toggleShaders). Pipeline classes nested here for brevity.
package net.irisshaders.iris;

public final class Iris {
    private static final PipelineManager MANAGER = new PipelineManager();

    private Iris() { }

    public static PipelineManager getPipelineManager() { return MANAGER; }

    public static void toggleShaders(boolean enabled) { MANAGER.pipeline = enabled ? new Pipeline() : null; }

    public static final class PipelineManager {
        private Pipeline pipeline;

        public Pipeline getPipelineNullable() { return pipeline; }
    }

    /** A shader pack's world pipeline; counts how often it was switched to the weather phase. */
    public static final class Pipeline {
        private WorldRenderingPhase phase = WorldRenderingPhase.NONE;
        public int weatherPhases;

        public WorldRenderingPhase getPhase() { return phase; }

        public void setPhase(WorldRenderingPhase phase) {
            if (phase == WorldRenderingPhase.RAIN_SNOW && this.phase != WorldRenderingPhase.RAIN_SNOW) weatherPhases++;
            this.phase = phase;
        }
    }

    public enum WorldRenderingPhase { NONE, RAIN_SNOW }
}
