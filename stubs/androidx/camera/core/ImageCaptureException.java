// Stand-in for CameraX's androidx.camera.core.ImageCaptureException (CameraX is not served here).
package androidx.camera.core;

/**
 * Why a capture failed: one of ImageCapture's ERROR_ codes and a message.
 */
public class ImageCaptureException extends Exception {
    /**
     * The error code is dropped here; CameraX keeps it for getImageCaptureError.
     */
    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
    }
}
