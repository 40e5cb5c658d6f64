// Stand-in for CameraX's androidx.camera.core.ImageCapture (CameraX is not served here; there is no camera device, so a capture delivers only a picture handed in through deliverPicture, else it reports an error).
package androidx.camera.core;

import java.util.concurrent.Executor;

/**
 * The still-picture use case. Without a camera device a capture delivers only the picture handed in
 * through deliverPicture; with none, takePicture reports the error. Either goes to the callback on
 * the given executor.
 */
public final class ImageCapture extends UseCase {
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_INVALID_CAMERA = 4;

    /** The rotation pictures would be taken for. */
    private final int targetRotation;

    /** The picture the next capture delivers, handed in through deliverPicture. */
    private ImageProxy picture;

    /**
     * The rotation is only stored; CameraX applies it to the rotation of each captured picture.
     */
    ImageCapture(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    /**
     * Stand-in only: what the camera device does for a capture. The picture (plane 0 holding JPEG
     * bytes, as in-memory capture gives) is what the next takePicture on a bound use case delivers.
     */
    public synchronized void deliverPicture(ImageProxy picture) {
        this.picture = picture;
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        ImageProxy image;
        synchronized (this) {
            image = getCamera() == null ? null : picture;
            if (image != null) picture = null;
        }
        if (image != null) {
            executor.execute(() -> callback.onCaptureSuccess(image));
            return;
        }
        ImageCaptureException error = getCamera() == null
                ? new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)
                : new ImageCaptureException(ERROR_CAPTURE_FAILED, "No camera device", null);
        executor.execute(() -> callback.onError(error));
    }

    /** Receives the picture in memory (the caller closes it), or the error. */
    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        /**
         * Unset, this stays 0; CameraX defaults to the default display's rotation at build time.
         */
        private int targetRotation;

        /** One of Surface.ROTATION_0 … ROTATION_270. */
        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(targetRotation);
        }
    }
}
