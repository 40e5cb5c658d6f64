// Stand-in for CameraX's androidx.camera.view.PreviewView (CameraX is not served here; there is no camera device, so it stays blank).
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/**
 * The view a Preview use case shows the camera picture in.
 */
public final class PreviewView extends FrameLayout {
    /**
     * Empty; CameraX's provider sets up the surface the preview draws on.
     */
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
