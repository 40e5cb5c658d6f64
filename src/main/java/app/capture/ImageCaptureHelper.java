/*
 * Wraps CameraX still capture so that subclasses receive a decoded Bitmap. takePicture starts a
 * capture on the lazily built ImageCapture use case. On success it reads the first plane's bytes,
 * closes the image, decodes the bytes and passes the Bitmap to onBitmap. Failures go to onError,
 * which logs by default and can be overridden. The target rotation is set in the constructor and
 * applied when the use case is first built.
 */
package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

import util.ByteBuffers;

public abstract class ImageCaptureHelper {
  private final int targetRotation;
  private final Lazy imageCapture;

  public ImageCaptureHelper(int targetRotation) {
    this.targetRotation = targetRotation;
    // The rotation is read only when getImageCapture is first called; because the field is final,
    // the use case always keeps the constructor's value.
    this.imageCapture = LazyKt.lazy(new Function0<>() {
      @Override
      public final ImageCapture invoke() {
        return new ImageCapture.Builder()
            .setTargetRotation(getTargetRotation())
            .build();
      }
    });
  }

  // Falls back to 1 when bit 0 of the mask marks the first argument as defaulted.
  public ImageCaptureHelper(int targetRotation, int defaultsMask, DefaultConstructorMarker marker) {
    this((defaultsMask & 1) != 0 ? 1 : targetRotation);
  }

  public final int getTargetRotation() {
    return targetRotation;
  }

  public final ImageCapture getImageCapture() {
    return (ImageCapture) imageCapture.getValue();
  }

  /**
   * Subclasses can override this to react to failures; the default only logs.
   */
  public void onError(ImageCaptureException exception) {
    Intrinsics.checkNotNullParameter(exception, "exception");
    Log.e("ImageCaptureX", "Fail to take picture.", exception);
  }

  public abstract void onBitmap(Bitmap frame);

  public final void takePicture(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // Both callbacks run on the main thread because the main executor is passed, so onBitmap and
    // onError can update UI.
    getImageCapture().takePicture(ContextCompat.getMainExecutor(context), new ImageCapture.OnImageCapturedCallback() {
      public void onCaptureSuccess(ImageProxy image) {
        Intrinsics.checkNotNullParameter(image, "image");
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        Intrinsics.checkNotNullExpressionValue(buffer, "image.planes[0].buffer");
        byte[] jpeg = ByteBuffers.toByteArray(buffer);
        // The image is closed once its bytes are in the array, before decoding, so the capture
        // buffer is released early.
        image.close();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // decodeByteArray returns null for undecodable bytes; this check then throws, and onBitmap
        // is never called.
        Intrinsics.checkNotNullExpressionValue(bitmap, "decodeByteArray(jpeg, 0, jpeg.size)");
        ImageCaptureHelper.this.onBitmap(bitmap);
      }

      public void onError(ImageCaptureException exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Forwards to the outer method so that subclass overrides of onError handle capture
        // failures.
        ImageCaptureHelper.this.onError(exception);
      }
    });
  }
}
