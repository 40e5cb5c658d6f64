/*
 * Adapts CameraX frame analysis so that subclasses only handle frames and never close them. The
 * first getAnalysis call builds one ImageAnalysis use case and registers this instance as its
 * analyzer. Each delivered frame goes through analyze, which passes it to analyzeImage and then
 * closes it.
 */
package app.capture;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.Executors;

public abstract class FrameAnalyzer implements ImageAnalysis.Analyzer {
  /**
   * Built once, on the first getAnalysis call, and then reused, so every caller binds the same use
   * case.
   */
  private final Lazy analysis =
      LazyKt.lazy(
          new Function0<>() {
            @Override
            public final ImageAnalysis invoke() {
              ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
              FrameAnalyzer analyzer = FrameAnalyzer.this;
              // Frames are analyzed on pool threads, not the main thread, so analyzeImage must not
              // touch UI state directly.
              imageAnalysis.setAnalyzer(Executors.newCachedThreadPool(), analyzer);
              return imageAnalysis;
            }
          });

  @Override
  public final void analyze(ImageProxy image) {
    Intrinsics.checkNotNullParameter(image, "image");
    analyzeImage(image);
    // Closing releases the frame so CameraX can deliver the next one, so analyzeImage must not
    // keep or use the image after it returns.
    image.close();
  }

  public final ImageAnalysis getAnalysis() {
    return (ImageAnalysis) analysis.getValue();
  }

  public abstract void analyzeImage(ImageProxy image);
}
