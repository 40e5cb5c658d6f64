// Stand-in for CameraX's androidx.camera.core.Preview (CameraX is not served here; there is no camera device, so no surface is ever requested).
package androidx.camera.core;

/**
 * The preview use case: a bound camera would ask its surface provider for a surface to draw on.
 */
public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    Preview() {
    }

    /**
     * Only stored; CameraX calls its onSurfaceRequested once bound.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    /** Gives the surface a camera draws its preview on (a PreviewView's). */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
