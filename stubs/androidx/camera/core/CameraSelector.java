// Stand-in for CameraX's androidx.camera.core.CameraSelector (CameraX is not served here; there is no camera device).
package androidx.camera.core;

/**
 * Which camera to bind, by the direction its lens faces.
 */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(LENS_FACING_BACK);

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public Integer getLensFacing() {
        return lensFacing;
    }
}
