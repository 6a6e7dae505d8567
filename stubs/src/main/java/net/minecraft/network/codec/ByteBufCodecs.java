// Stand-in for Minecraft's ByteBufCodecs (net.minecraft.network.codec): only the variable-length int codec.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buffer) {
            int value = 0;
            for (int i = 0; i < 5; i++) {
                byte b = buffer.readByte();
                value |= (b & 0x7F) << (i * 7);
                if ((b & 0x80) == 0) return value;
            }
            throw new IllegalStateException("VarInt too big");
        }

        @Override
        public void encode(ByteBuf buffer, Integer value) {
            int v = value;
            while ((v & ~0x7F) != 0) {
                buffer.writeByte(v & 0x7F | 0x80);
                v >>>= 7;
            }
            buffer.writeByte(v);
        }
    };
}
