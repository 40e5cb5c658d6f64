// Stand-in for CameraX's androidx.camera.core.CameraInfo (CameraX is not served here; there is no camera device).
package androidx.camera.core;

import androidx.lifecycle.LiveData;

/**
 * What a bound camera offers.
 */
public interface CameraInfo {
    boolean hasFlashUnit();

    /** {@link TorchState#ON} or {@link TorchState#OFF}. */
    LiveData<Integer> getTorchState();
}
