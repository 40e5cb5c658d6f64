// Stand-in for CameraX's androidx.camera.core.CameraControl (CameraX is not served here; there is no camera device).
package androidx.camera.core;

/**
 * Controls of a bound camera. The real enableTorch returns a ListenableFuture, which callers here ignore.
 */
public interface CameraControl {
    void enableTorch(boolean torch);
}
