package com.galtaria.hoarfrost.client.compat;

import java.lang.reflect.Field;

import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.biome.Biome;

/** Reads a tint getter's biome out of Distant Horizons' own level, which has no color resolvers. Uses
 * reflection on the getter's biome wrapper and the biome holder on it, and fails soft: once any lookup
 * breaks, everything reads as not snowy. */
public final class DistantHorizonsTint {

    private static final String PACKAGE = "com.seibel.distanthorizons.";

    /**
     * The field cache is keyed on the getter class. A different class arriving causes the field to
     * be looked up again.
     */
    private static Class<?> getterClass;   // the tint getter class biomeWrapper was resolved for
    private static Field biomeWrapper;
    private static Field biome;
    private static boolean broken;

    private DistantHorizonsTint() {}

    public static boolean handles(BlockAndTintGetter level) {
        // This is a name check only, so it runs without touching any Distant Horizons class.
        return level.getClass().getName().startsWith(PACKAGE);
    }

    public static float snowy(BlockAndTintGetter level, float cold) {
        if (broken) return 0F;
        try {
            if (getterClass != level.getClass()) {
                biomeWrapper = find(level.getClass(), "biomeWrapper");
                getterClass = level.getClass();
            }
            Object wrapper = biomeWrapper.get(level);
            if (wrapper == null) return 0F;
            // Re-resolved whenever the wrapper's class is not the field's declaring class.
            if (biome == null || biome.getDeclaringClass() != wrapper.getClass()) {
                biome = find(wrapper.getClass(), "biome");
            }
            @SuppressWarnings("unchecked")
            Holder<Biome> held = (Holder<Biome>) biome.get(wrapper);
            // Gives a hard 1 or 0 with no blending across biome edges, unlike the resolver path.
            return held != null && held.value().getBaseTemperature() < cold ? 1F : 0F;
        } catch (ReflectiveOperationException | RuntimeException surprise) {
            // Stays broken for the rest of the session, so later calls skip reflection entirely.
            broken = true;
            return 0F;
        }
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses because getDeclaredField only sees the fields a class declares
        // itself.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
