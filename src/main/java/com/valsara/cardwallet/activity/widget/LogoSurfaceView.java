package com.valsara.cardwallet.activity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.valsara.cardwallet.application.AppApplication;

import java.util.List;

/**
 * Custom UI for use with pictures of logos or bar codes.
 */
public final class LogoSurfaceView extends SurfaceView {
    /**
     * Companion object
     */
    public static final class Companion {
    }

    public LogoSurfaceView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public LogoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(0xa0000000);

        // SurfaceView skips onDraw by default. Without this call the overlay is never drawn.
        setWillNotDraw(false);
    }

    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int pictureWidth;
    private int pictureHeight;

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Darken the area outside the centered picture frame.
        int left = (width - pictureWidth) / 2;
        int top = (height - pictureHeight) / 2;

        // left holds the horizontal margin and top the vertical one. Until setCameraLimits runs,
        // both picture sizes are 0, so each margin is half the view and the whole view is
        // darkened. With a 1000×800 view and a 600×400 picture, the clear area is x 200–800, y
        // 200–600.
        canvas.drawRect(0, 0, width, top, overlayPaint);
        canvas.drawRect(0, height - top, width, height, overlayPaint);
        canvas.drawRect(0, top, left, height - top, overlayPaint);
        canvas.drawRect(width - left, top, width, height - top, overlayPaint);
    }

    /**
     * Set the camera picture size to the supported size whose area is
     * closest to a card-shaped area based on the smaller dimension of the
     * display.
     *
     * @param camera The camera
     */
    public final void setCameraLimits(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size originalSize = parameters.getPictureSize();

        float bestFit;

        Point pt = AppApplication.Companion.getScreenSize();
        float minSize = Math.min(pt.x, pt.y);

        List<Camera.Size> supported = parameters.getSupportedPictureSizes();
        Camera.Size bestSize = originalSize;
        // The target area is the card ratio times the square of the smaller screen side; at 1080
        // that is about 1.82 million pixels. Each size is scored by |1 - area/target|. The current
        // size is the starting candidate and only a strictly closer size replaces it, so on a tie
        // the earlier size wins.
        float targetArea = 1.5636364f * minSize * minSize;
        bestFit = originalSize.width * originalSize.height / targetArea;
        for (Camera.Size size : supported) {
            float cameraSize = size.width * size.height / targetArea;
            if (Math.abs(1.0f - cameraSize) < Math.abs(1.0f - bestFit)) {
                bestFit = cameraSize;
                bestSize = size;
            }
        }
        // Also records the chosen size, which onDraw uses to place the frame, and redraws.
        parameters.setPictureSize(pictureWidth = bestSize.width, pictureHeight = bestSize.height);
        camera.setParameters(parameters);
        invalidate();
    }
}
