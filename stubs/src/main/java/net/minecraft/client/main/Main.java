// Part of the stand-in game host: the game's start. Boots Mixin, then runs the game inside the child-first loader.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Main {
    private static boolean booted;

    private Main() { }

    /** Boots the real Mixin once per JVM with every mixin config named by a neoforge.mods.toml on the class path. */
    static synchronized void bootMixin() throws IOException {
        if (booted) return;
        booted = true;
        // The event bus logs through log4j-api; without this it complains that log4j-core is missing.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Pattern config = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                Matcher m = config.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) Mixins.addConfiguration(m.group(1));
            }
        }
        // The bridged mods' stand-ins' own mixins; each acts only in a game that loads its mod.
        Mixins.addConfiguration("particlerain.mixins.json");
        Mixins.addConfiguration("sereneseasons.mixins.json");
        HostMixinService.instance.gotoDefault();
        HostMixinService.instance.transformer();
        MixinExtrasBootstrap.init();
    }

    /**
     * Starts a game in this JVM, in its own child-first loader, with its folder at dir. The answer takes one console
     * line and gives back the reply ("quit" ends the game). args: as for main, e.g. "--mods", "sereneseasons,iris".
     */
    @SuppressWarnings("unchecked")
    public static Function<String, String> start(Path dir, String... args) throws Exception {
        bootMixin();
        Class<?> game = new GameClassLoader(Main.class.getClassLoader(), mods(args).keySet()).loadClass("net.minecraft.client.main.Game");
        return (Function<String, String>) game.getMethod("start", Path.class, String[].class).invoke(null, dir, args);
    }

    /** The value after an option, or the fallback. */
    static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return fallback;
    }

    /** The bridged mods named by --mods (comma-separated ids), each with the version its stand-in reports. */
    public static Map<String, String> mods(String[] args) {
        Map<String, String> mods = new LinkedHashMap<>();
        for (String id : option(args, "--mods", "").split(",")) {
            if (id.isBlank()) continue;
            String version = VERSIONS.get(id.trim());
            if (version == null) throw new IllegalArgumentException("No stand-in for mod " + id + "; known: " + VERSIONS.keySet());
            mods.put(id.trim(), version);
        }
        return mods;
    }

    private static final Map<String, String> VERSIONS = Map.of("sereneseasons", "10.1.0.3", "livingwind", "1.2.0", "sable", "1.1.0",
            "distanthorizons", "2.3.2-b", "particlerain", "4.0.0", "iris", "1.8.8", "oculus", "1.8.0");

    public static void main(String[] args) throws Exception {
        if (!"null".equals(System.getenv("ALSOFT_DRIVERS"))) System.err.println("Start with ALSOFT_DRIVERS=null in the environment (OpenAL's null device)");
        Path dir = Path.of(option(args, "--gameDir", "run"));
        Function<String, String> game = start(dir, args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String reply = game.apply(line);
            if (!reply.isEmpty()) System.out.println(reply);
            System.out.flush();
        }
        System.out.println(game.apply("quit"));
        System.exit(0);
    }
}
