// Stand-in for Minecraft's Registry (net.minecraft.core): only the members Hoarfrost and the host use.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new java.util.IdentityHashMap<>();

    /**
     * Never frozen here, unlike Minecraft's registries, so registering works at any time.
     */
    public static <T, V extends T> V register(Registry<T> registry, ResourceLocation id, V value) {
        if (registry.byKey.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id);
        registry.keys.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) { return keys.get(value); }
    public T get(ResourceLocation id) { return byKey.get(id); }
    @Override public Iterator<T> iterator() { return byKey.values().iterator(); }
}
