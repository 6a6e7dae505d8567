// Stand-in for FML's ModLoader: finds mods by META-INF/neoforge.mods.toml, constructs their @Mod classes, registers subscribers, loads configs, posts mod-bus events.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class ModLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;", SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final List<ModContainer> LOADED = new ArrayList<>();
    private static final List<Object> INSTANCES = new ArrayList<>();

    private ModLoader() {
    }

    /**
     * Loads every mod whose META-INF/neoforge.mods.toml the class loader sees: for each, scans the classes beside
     * that file, constructs the @Mod classes meant for this dist (one ModContainer per mod id) and registers the
     * @EventBusSubscriber classes for this dist on NeoForge.EVENT_BUS. Classes are loaded through the given loader.
     */
    public static List<ModContainer> loadMods(ClassLoader loader, Dist dist) {
        FMLEnvironment.dist = dist;
        List<ModContainer> loaded = new ArrayList<>();
        try {
            for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                UnmodifiableConfig file;
                try (InputStream in = toml.openStream()) {
                    file = TomlFormat.instance().createParser().parse(in);
                }
                List<Scanned> classes = scan(toml);
                List<UnmodifiableConfig> mods = file.get("mods");
                for (UnmodifiableConfig mod : mods) loaded.add(load(mod, classes, loader, dist));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return loaded;
    }

    private static ModContainer load(UnmodifiableConfig mod, List<Scanned> classes, ClassLoader loader, Dist dist) {
        String modId = mod.get("modId");
        String version = mod.getOrElse("version", "0.0.0");
        // Any version starting with $ becomes 0.0.0 here, whereas FML fills a ${file.jarVersion}
        // placeholder from the jar manifest.
        if (version.startsWith("$")) version = "0.0.0";
        ModContainer container = new ModContainer(ModList.info(modId, mod.getOrElse("displayName", modId), version), true);
        ModList.get().add(container);
        LOADED.add(container);
        List<Scanned> entries = new ArrayList<>(classes.stream().filter(c -> c.mod && modId.equals(c.modId) && c.dists.contains(dist)).toList());
        entries.sort(Comparator.comparing((Scanned c) -> c.dists.size() < 2).thenComparing(c -> c.name));
        try {
            // Every matching subscriber class is registered on NeoForge.EVENT_BUS, and the scan
            // reads only its dists and modid, whereas NeoForge's @EventBusSubscriber can name the
            // mod's own bus instead.
            for (Scanned c : classes)
                if (!c.mod && (c.modId == null || c.modId.isEmpty() || modId.equals(c.modId)) && c.dists.contains(dist))
                    NeoForge.EVENT_BUS.register(Class.forName(c.name, false, loader));
            for (Scanned c : entries) INSTANCES.add(construct(Class.forName(c.name, true, loader), container, dist));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load a class of mod " + modId, e);
        }
        return container;
    }

    private static Object construct(Class<?> type, ModContainer container, Dist dist) {
        // The first declared constructor whose parameters all fit is used, private ones included,
        // whereas NeoForge requires a mod class to have exactly one public constructor.
        for (Constructor<?> ctor : type.getDeclaredConstructors()) {
            Object[] args = new Object[ctor.getParameterCount()];
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                Class<?> p = ctor.getParameterTypes()[i];
                if (p == IEventBus.class) args[i] = container.getEventBus();
                else if (p.isAssignableFrom(ModContainer.class)) args[i] = container;
                else if (p == Dist.class) args[i] = dist;
                else fits = false;
            }
            if (!fits) continue;
            try {
                ctor.setAccessible(true);
                return ctor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Constructing " + type.getName() + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException(type.getName() + " has no constructor taking (IEventBus, ModContainer, Dist)");
    }

    /** Loads every loaded mod's configs of this type from configDir (files written with defaults when absent); fires ModConfigEvent.Loading. */
    public static void loadConfigs(ModConfig.Type type, Path configDir) {
        ConfigTracker.INSTANCE.loadConfigs(type, configDir);
    }

    /** All configs of the loaded mods. */
    public static List<ModConfig> configs() {
        return LOADED.stream().flatMap(c -> c.getConfigs().stream()).toList();
    }

    /** Re-reads one config's file and fires ModConfigEvent.Reloading. */
    public static void reloadConfig(ModConfig config) {
        ConfigTracker.INSTANCE.reloadConfig(config);
    }

    /** Posts a mod-bus event to every loaded mod's bus, in load order. */
    public static <T extends Event & IModBusEvent> T postEvent(T event) {
        for (ModContainer container : LOADED) container.acceptEvent(event);
        return event;
    }

    private record Scanned(String name, boolean mod, String modId, List<Dist> dists) {
    }

    /** Reads the annotations of every class file in the classpath root (directory or jar) holding the toml. */
    private static List<Scanned> scan(URL toml) throws IOException {
        String url = toml.toString();
        String rootUrl = url.substring(0, url.length() - "META-INF/neoforge.mods.toml".length());
        List<Scanned> found = new ArrayList<>();
        if (rootUrl.startsWith("jar:")) {
            try (FileSystem fs = FileSystems.newFileSystem(URI.create(rootUrl.substring(0, rootUrl.length() - 2)), Map.of())) {
                scanTree(fs.getPath("/"), found);
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                scanTree(FileSystems.getFileSystem(URI.create(rootUrl.substring(0, rootUrl.length() - 2))).getPath("/"), found);
            }
        } else {
            scanTree(Path.of(URI.create(rootUrl)), found);
        }
        return found;
    }

    private static void scanTree(Path root, List<Scanned> found) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                Scanned s = read(Files.readAllBytes(file));
                if (s != null) found.add(s);
            }
        }
    }

    private static Scanned read(byte[] bytes) {
        Scanned[] result = new Scanned[1];
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            String name;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                this.name = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                boolean mod = descriptor.equals(MOD);
                if (!mod && !descriptor.equals(SUBSCRIBER)) return null;
                List<Dist> dists = new ArrayList<>();
                String[] modId = {null};
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        if (key.equals(mod ? "value" : "modid")) modId[0] = (String) value;
                    }

                    @Override
                    public AnnotationVisitor visitArray(String key) {
                        if (!key.equals(mod ? "dist" : "value")) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String k, String desc, String value) {
                                if (desc.equals(Type.getDescriptor(Dist.class))) dists.add(Dist.valueOf(value));
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        result[0] = new Scanned(name, mod, modId[0], dists.isEmpty() ? List.of(Dist.values()) : dists);
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return result[0];
    }
}
