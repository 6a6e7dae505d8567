// Stand-in for Blaze3D's ByteBufferBuilder (com.mojang.blaze3d.vertex): a growable on-heap byte store.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
    }

    /** Reserves {@code bytes} and returns the buffer positioned at the start of the slot. */
    ByteBuffer reserve(int bytes) {
        if (buffer == null) throw new IllegalStateException("ByteBufferBuilder is closed");
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes)).order(ByteOrder.nativeOrder());
            grown.put(buffer.flip());
            buffer = grown;
        }
        return buffer;
    }

    /** Hands out the bytes written since the last build and starts over. */
    ByteBuffer take() {
        ByteBuffer out = ByteBuffer.allocate(buffer.position()).order(ByteOrder.nativeOrder());
        out.put(buffer.flip()).flip();
        buffer.clear();
        return out;
    }

    public int capacity() { return buffer == null ? 0 : buffer.capacity(); }

    @Override
    public void close() { buffer = null; }
}
