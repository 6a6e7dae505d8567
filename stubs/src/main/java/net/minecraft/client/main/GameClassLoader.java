// Part of the stand-in game host: the child-first loader that defines the game and mod classes through Mixin.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.MixinEnvironment;

final class GameClassLoader extends ClassLoader {
    private static final String[] CHILD = {"net.minecraft.", "com.mojang.", "net.neoforged.", "com.galtaria.",
            "sereneseasons.", "dev.ryanhcode.", "com.seibel.", "pigcart."};
    private static final String HOST = "net.minecraft.client.main.";

    static { registerAsParallelCapable(); }

    GameClassLoader(ClassLoader parent) { super("hoarfrost-game", parent); }

    private static boolean child(String name) {
        if (name.startsWith(HOST) && !name.startsWith(HOST + "Game")) return false;
        for (String p : CHILD) if (name.startsWith(p)) return true;
        return false;
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!child(name)) return super.loadClass(name, resolve);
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
