// Stand-in for CameraX's androidx.camera.core.ImageProxy (CameraX is not served here; frames come only from a test).
package androidx.camera.core;

import java.nio.ByteBuffer;

/**
 * One camera frame: its planes (plane 0 is luminance for YUV frames, the encoded bytes for JPEG).
 */
public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        /** Bytes from one row of the plane to the next (at least the width). */
        int getRowStride();
    }
}
