// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (CameraX is not served here; there is no camera device, so frames come only through deliverFrame).
package androidx.camera.core;

import java.util.concurrent.Executor;

/**
 * The analysis use case: each frame of the bound camera goes to the analyzer, on the analyzer's
 * executor.
 */
public final class ImageAnalysis extends UseCase {
    private Executor executor;
    private Analyzer analyzer;

    ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        synchronized (this) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    /**
     * Stand-in only: what the camera device does with each frame. The frame goes to the analyzer on
     * its executor while this use case is bound and has an analyzer; otherwise it is closed unused.
     */
    public void deliverFrame(ImageProxy frame) {
        Executor target;
        Analyzer receiver;
        synchronized (this) {
            target = executor;
            receiver = analyzer;
        }
        if (getCamera() == null || receiver == null) {
            frame.close();
            return;
        }
        // Every frame is queued here; CameraX by default keeps only the newest one arriving while
        // the analyzer still holds a frame.
        target.execute(() -> receiver.analyze(frame));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
