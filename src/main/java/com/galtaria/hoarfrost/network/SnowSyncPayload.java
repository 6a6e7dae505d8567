/*
 * Network payload carrying one snow kind integer, identified by the snow_sync id. The stream codec
 * writes it as a variable-length int, so small values take a single byte, and it rebuilds the
 * record through its constructor.
 */
package com.galtaria.hoarfrost.network;

import com.galtaria.hoarfrost.Hoarfrost;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SnowSyncPayload(int snowKind) implements CustomPacketPayload {
    public static final Type<SnowSyncPayload> TYPE =
            new Type<>(Hoarfrost.id("snow_sync"));

    public static final StreamCodec<ByteBuf, SnowSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SnowSyncPayload::snowKind,
            SnowSyncPayload::new);

    @Override
    public Type<SnowSyncPayload> type() {
        return TYPE;
    }
}
