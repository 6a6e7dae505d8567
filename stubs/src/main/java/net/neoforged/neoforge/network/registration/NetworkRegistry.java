// Stand-in for NeoForge's NetworkRegistry: registered payloads, delivered in memory with a real encode/decode round trip.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /**
     * Version and optional are stored but never checked here, unlike NeoForge, which negotiates
     * them with the client when it connects.
     */
    private record Registration<T>(StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler, String version, boolean optional) {
    }

    private static final Map<ResourceLocation, Registration<?>> CLIENTBOUND = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec,
                                                         IPayloadHandler<T> handler, String version, boolean optional) {
        if (CLIENTBOUND.putIfAbsent(type.id(), new Registration<>(codec, handler, version, optional)) != null)
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
    }

    /** Encodes the payload, decodes it again and hands it to the client handler (only when a client runs in this process). */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliverToClient(Player player, T payload) {
        Registration<T> registration = (Registration<T>) CLIENTBOUND.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        ByteBuf buffer = Unpooled.buffer();
        try {
            registration.codec.encode(buffer, payload);
            T received = registration.codec.decode(buffer);
            if (buffer.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
            if (FMLEnvironment.dist == Dist.CLIENT) registration.handler.handle(received, (IPayloadContext) () -> player);
        } finally {
            buffer.release();
        }
    }
}
