// Stand-in for Minecraft's ResourceManager (net.minecraft.server.packs.resources): resources under assets/<namespace>/ on the class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The game's resource manager: reads assets/<namespace>/<path> through the context class loader (mod jars and resources). */
    ResourceManager CLASSPATH = location -> {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ResourceManager.class.getClassLoader();
        URL url = loader.getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    };

    Optional<Resource> getResource(ResourceLocation location);
}
