// Part of the stand-in game host: the child-first loader that defines the game and mod classes through Mixin.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.MixinEnvironment;

final class GameClassLoader extends ClassLoader {
    private static final String[] CHILD = {"net.minecraft.", "com.mojang.", "net.neoforged.", "com.galtaria.",
            "sereneseasons.", "dev.ryanhcode.", "com.seibel.", "pigcart.", "com.macatmovie.", "net.irisshaders."};
    private static final String HOST = "net.minecraft.client.main.";
    /** The bridged mods' packages: their stand-ins load only in a game started with one of these mods (--mods). */
    private static final Map<String, List<String>> BRIDGED = Map.of("sereneseasons.", List.of("sereneseasons"),
            "com.macatmovie.livingwind.", List.of("livingwind"), "dev.ryanhcode.sable.", List.of("sable"),
            "com.seibel.distanthorizons.", List.of("distanthorizons"), "pigcart.particlerain.", List.of("particlerain"),
            "net.irisshaders.", List.of("iris", "oculus"));
    private final Set<String> mods;

    static { registerAsParallelCapable(); }

    GameClassLoader(ClassLoader parent, Set<String> mods) {
        super("hoarfrost-game", parent);
        this.mods = mods;
    }

    private static boolean child(String name) {
        if (name.startsWith(HOST) && !name.startsWith(HOST + "Game")) return false;
        for (String p : CHILD) if (name.startsWith(p)) return true;
        return false;
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The stand-in game has no window and no GL context: a GL call would make LWJGL abort the JVM, so GL is not there.
        if (name.startsWith("org.lwjgl.opengl.")) throw new ClassNotFoundException(name + " (the stand-in game has no OpenGL)");
        if (!child(name)) return super.loadClass(name, resolve);
        for (var e : BRIDGED.entrySet())
            if (name.startsWith(e.getKey()) && e.getValue().stream().noneMatch(mods::contains)) throw new ClassNotFoundException(name + " (mod not loaded)");
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    bytes = in == null ? null : in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                var transformer = HostMixinService.instance.transformer();
                bytes = bytes == null ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                        : transformer.transformClassBytes(name, name, bytes);
                if (bytes == null) throw new ClassNotFoundException(name);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
