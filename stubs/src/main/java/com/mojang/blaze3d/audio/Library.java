// Stand-in for Minecraft's audio Library (com.mojang.blaze3d.audio): opens OpenAL Soft (null device under ALSOFT_DRIVERS=null) and hands out channels.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.system.APIUtil;
import org.lwjgl.system.Callback;
import org.lwjgl.system.CallbackI;
import org.lwjgl.system.Configuration;
import org.lwjgl.system.FunctionProviderLocal;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Platform;
import org.lwjgl.system.SharedLibrary;
import org.lwjgl.system.libffi.FFICIF;
import org.lwjgl.system.libffi.LibFFI;
import static org.lwjgl.system.MemoryUtil.*;
import static org.lwjgl.system.Pointer.POINTER_SIZE;

public class Library {
    /**
     * Fixed pool sizes, unlike the game, which derives its static and streaming limits from the
     * number of sources the OpenAL device reports.
     */
    private static final int MAX_STATIC = 247;
    private static final int MAX_STREAMING = 8;
    /**
     * OpenAL cannot read AL_DIRECT_FILTER back, so ALC is created over a function provider that routes alSourcei
     * through a recorder: each source's attached filter's AL_LOWPASS_GAINHF is noted at attach time (AL copies it then).
     * LWJGL is shared by every game in the JVM, so this map is too.
     */
    private static Map<Integer, Float> direct = new ConcurrentHashMap<>();
    private static boolean created;

    private long device;
    private long context;
    private int statics;
    private int streams;

    /**
     * Always opens the default device with no context attributes, unlike the game's init, which is
     * given a device name to open.
     */
    public void init() {
        create();
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == NULL) throw new IllegalStateException("Failed to open OpenAL device");
        ALCCapabilities caps = ALC.createCapabilities(device);
        context = ALC10.alcCreateContext(device, (int[]) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(caps);
    }

    /**
     * Channels still held are not destroyed here; only their counts go back to zero. The game's
     * cleanup releases its static and streaming channel pools before it destroys the context.
     */
    public void cleanup() {
        direct.clear();
        if (context != NULL) {
            ALC10.alcMakeContextCurrent(NULL);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
        }
        context = device = NULL;
        statics = streams = 0;
    }

    @Nullable
    public Channel acquireChannel(boolean stream) {
        if (context == NULL || (stream ? streams >= MAX_STREAMING : statics >= MAX_STATIC)) return null;
        Channel channel = Channel.create();
        if (channel != null) {
            if (stream) streams++; else statics++;
        }
        return channel;
    }

    /**
     * Nothing checks that the channel came from this library or is still held. A repeated release
     * destroys the source again and lowers the count again, whereas the game's pools pass over a
     * channel they do not hold.
     */
    public void releaseChannel(Channel channel, boolean stream) {
        channel.destroy();
        if (stream) streams--; else statics--;
    }

    static void forget(int source) {
        direct.remove(source);
    }

    static float lowPass(int source) {
        return direct.getOrDefault(source, Float.NaN);
    }

    /** Installs the recorder once per JVM; a later game (another class loader) finds it through ALC's provider. */
    @SuppressWarnings("unchecked")
    private static synchronized void create() {
        if (created) return;
        created = true;
        // Otherwise ALC creates itself over the plain library when first touched.
        Configuration.OPENAL_EXPLICIT_INIT.set(true);
        FunctionProviderLocal existing;
        try {
            existing = ALC.getFunctionProvider();
        } catch (IllegalStateException notYet) {
            existing = null;
        }
        if (existing instanceof Supplier<?> shared) direct = (Map<Integer, Float>) shared.get();
        if (existing != null) return; // created already (a plain ALC gives no low-pass read-back)
        SharedLibrary lib = org.lwjgl.system.Library.loadNative(ALC.class, "org.lwjgl.openal",
                Configuration.OPENAL_LIBRARY_NAME.get(Platform.mapLibraryNameBundled("openal")), true);
        ALC.create(new Provider(lib, direct));
    }

    private static final class Provider implements FunctionProviderLocal, Supplier<Map<Integer, Float>> {
        private final SharedLibrary lib;
        private final Map<Integer, Float> direct;
        private final long alcGetProc;
        private final Callback sourcei;
        private final Callback getProc;

        Provider(SharedLibrary lib, Map<Integer, Float> direct) {
            this.lib = lib;
            this.direct = direct;
            alcGetProc = lib.getFunctionAddress("alcGetProcAddress");
            long realSourcei = lib.getFunctionAddress("alSourcei");
            long realGetProc = lib.getFunctionAddress("alGetProcAddress");
            sourcei = new Hook(APIUtil.apiCreateCIF(LibFFI.FFI_DEFAULT_ABI, LibFFI.ffi_type_void, LibFFI.ffi_type_uint32,
                    LibFFI.ffi_type_sint32, LibFFI.ffi_type_sint32), (ret, args) -> {
                int source = memGetInt(memGetAddress(args));
                int param = memGetInt(memGetAddress(args + POINTER_SIZE));
                int value = memGetInt(memGetAddress(args + 2L * POINTER_SIZE));
                if (param == EXTEfx.AL_DIRECT_FILTER) {
                    if (value == EXTEfx.AL_FILTER_NULL) direct.remove(source);
                    else direct.put(source, EXTEfx.alGetFilteri(value, EXTEfx.AL_FILTER_TYPE) == EXTEfx.AL_FILTER_LOWPASS
                            ? EXTEfx.alGetFilterf(value, EXTEfx.AL_LOWPASS_GAINHF) : 1.0F);
                }
                JNI.invokeV(source, param, value, realSourcei);
            });
            getProc = new Hook(APIUtil.apiCreateCIF(LibFFI.FFI_DEFAULT_ABI, LibFFI.ffi_type_pointer, LibFFI.ffi_type_pointer), (ret, args) -> {
                long name = memGetAddress(memGetAddress(args));
                memPutAddress(ret, "alSourcei".equals(memASCII(name)) ? sourcei.address() : JNI.invokePP(name, realGetProc));
            });
        }

        @Override
        public Map<Integer, Float> get() {
            return direct;
        }

        @Override
        public long getFunctionAddress(ByteBuffer name) {
            return getFunctionAddress(NULL, name);
        }

        @Override
        public long getFunctionAddress(long handle, ByteBuffer name) {
            String n = memASCII(memAddress(name));
            if (n.equals("alGetProcAddress")) return getProc.address();
            if (n.equals("alSourcei")) return sourcei.address();
            long address = handle == NULL ? lib.getFunctionAddress(name) : NULL;
            return address != NULL ? address : JNI.invokePPP(handle, memAddress(name), alcGetProc);
        }
    }

    private static final class Hook extends Callback implements CallbackI {
        private final FFICIF cif;
        private final Body body;

        Hook(FFICIF cif, Body body) {
            super(cif);
            this.cif = cif;
            this.body = body;
        }

        @Override
        public FFICIF getCallInterface() {
            return cif;
        }

        @Override
        public void callback(long ret, long args) {
            body.run(ret, args);
        }
    }

    private interface Body {
        void run(long ret, long args);
    }
}
