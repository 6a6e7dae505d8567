// Stand-in for Sable's companion API (dev.ryanhcode.sable.companion): finds a level's sub-levels; the host adds them with add(level, sub).
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;

public class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    private final Map<Level, List<SubLevelAccess>> subLevels = new WeakHashMap<>();

    public void add(Level level, SubLevelAccess sub) {
        subLevels.computeIfAbsent(level, l -> new ArrayList<>()).add(sub);
    }

    public Iterable<SubLevelAccess> getAllIntersecting(Level level, BoundingBox3dc bounds) {
        List<SubLevelAccess> found = new ArrayList<>();
        for (SubLevelAccess sub : subLevels.getOrDefault(level, List.of()))
            if (sub.boundingBox().intersects(bounds)) found.add(sub);
        return found;
    }
}
