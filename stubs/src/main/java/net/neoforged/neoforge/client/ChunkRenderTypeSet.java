// Stand-in for NeoForge's ChunkRenderTypeSet: an immutable set of chunk render layers.
package net.neoforged.neoforge.client;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());

    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return of(Arrays.asList(types));
    }

    public static ChunkRenderTypeSet of(Collection<RenderType> types) {
        // This set keeps insertion order and takes any RenderType, whereas NeoForge's set iterates
        // in chunk-layer order and rejects render types that are not chunk layers.
        return types.isEmpty() ? NONE : new ChunkRenderTypeSet(new LinkedHashSet<>(types));
    }

    public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
        Set<RenderType> all = new LinkedHashSet<>();
        for (ChunkRenderTypeSet set : sets) all.addAll(set.types);
        return all.isEmpty() ? NONE : new ChunkRenderTypeSet(all);
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    public List<RenderType> asList() {
        return List.copyOf(types);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
