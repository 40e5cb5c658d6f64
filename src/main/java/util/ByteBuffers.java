/*
 * Copies a ByteBuffer's content into a new array.
 */
package util;

import java.nio.ByteBuffer;

/**
 * Copies of camera plane buffers.
 */
public final class ByteBuffers {
    private ByteBuffers() {
    }

    /** The whole buffer, from its start, in a new array. */
    public static byte[] toByteArray(ByteBuffer buffer) {
        // Rewind resets the position but not the limit, and the copy leaves the position at the
        // limit.
        buffer.rewind();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
