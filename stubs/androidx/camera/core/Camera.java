// Stand-in for CameraX's androidx.camera.core.Camera (CameraX is not served here; there is no camera device).
package androidx.camera.core;

/**
 * A camera bound to a lifecycle by the camera provider.
 */
public interface Camera {
    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
