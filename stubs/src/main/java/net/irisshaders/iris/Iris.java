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
        private Phase phase = Phase.NONE;
        public int weatherPhases;

        public Phase getPhase() { return phase; }

        public void setPhase(Phase phase) {
            if (phase == Phase.WEATHER && this.phase != Phase.WEATHER) weatherPhases++;
            this.phase = phase;
        }
    }

    public enum Phase { NONE, WEATHER }
}
