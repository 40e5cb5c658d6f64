// Stand-in for CameraX's androidx.camera.core.UseCase (CameraX is not served here; there is no camera device).
package androidx.camera.core;

import androidx.annotation.RestrictTo;

/**
 * A use of a camera (preview, analysis, capture). It works only while the camera provider keeps it
 * bound to a camera.
 */
public abstract class UseCase {
    private volatile Camera camera;

    /** The camera this use case is bound to, or null. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public Camera getCamera() {
        return camera;
    }

    /** Called by the camera provider when it binds or unbinds this use case (null). */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void bindToCamera(Camera camera) {
        this.camera = camera;
    }
}
