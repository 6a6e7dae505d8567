/*
 * Bridge to the shader packs of Iris or Oculus, read by reflection so that neither is needed. The
 * public API class tells whether a pack is in use; while one is, snowfall drawn outside vanilla's
 * weather pass is drawn in the pipeline's weather phase, so the pack shades it as weather.
 */
package com.galtaria.hoarfrost.client.compat;

import com.galtaria.hoarfrost.Hoarfrost;

import java.lang.reflect.Method;

public final class ShaderPacks {
    private static Method inUse;
    private static Object api;
    private static boolean broken;
    private static boolean phaseBroken;

    private ShaderPacks() {
    }

    /** A shader pack is in use in Iris or Oculus; absent or unreadable counts as false. */
    public static boolean inUse() {
        if (broken) return false;
        try {
            if (inUse == null) {
                Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = type.getMethod("getInstance").invoke(null);
                inUse = type.getMethod("isShaderPackInUse");
            }
            return (boolean) inUse.invoke(api);
        } catch (ClassNotFoundException absent) {
            broken = true;
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken = true;
            Hoarfrost.LOGGER.warn("Shader pack state could not be read; shader packs are treated as off", e);
            return false;
        }
    }

    /**
     * Switches the pack's pipeline to its weather phase. Returns what {@link #endWeatherPhase}
     * needs to switch back; null, where there is nothing to switch.
     */
    public static Object beginWeatherPhase() {
        if (phaseBroken || !inUse()) return null;
        try {
            Object manager = Class.forName("net.irisshaders.iris.Iris").getMethod("getPipelineManager").invoke(null);
            Object pipeline = manager.getClass().getMethod("getPipelineNullable").invoke(manager);
            if (pipeline == null) return null;
            Object previous = pipeline.getClass().getMethod("getPhase").invoke(pipeline);
            Class<?> phases = previous.getClass().isEnum() ? previous.getClass() : previous.getClass().getSuperclass();
            setPhase(pipeline, phases.getField("RAIN_SNOW").get(null));
            return new Object[] {pipeline, previous};
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            phaseBroken = true;
            Hoarfrost.LOGGER.warn("The shader pack's weather phase could not be set; snowfall is drawn without it", e);
            return null;
        }
    }

    /** Undoes {@link #beginWeatherPhase}; a no-op for null. */
    public static void endWeatherPhase(Object phase) {
        if (!(phase instanceof Object[] saved)) return;
        try {
            setPhase(saved[0], saved[1]);
        } catch (ReflectiveOperationException | RuntimeException e) {
            phaseBroken = true;
        }
    }

    private static void setPhase(Object pipeline, Object phase) throws ReflectiveOperationException {
        for (Method method : pipeline.getClass().getMethods()) {
            if (method.getName().equals("setPhase") && method.getParameterCount() == 1) {
                method.invoke(pipeline, phase);
                return;
            }
        }
        throw new NoSuchMethodException("setPhase");
    }
}
