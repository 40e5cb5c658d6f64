/*
 * Draws a scanning frame over the surface. Four translucent black rectangles darken the top and
 * bottom sixths and the left and right fifths, leaving a clear middle window. Three red lines are
 * drawn across that window at new random heights on every onDraw call.
 */
package com.valsara.cardwallet.activity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import kotlin.random.Random;

/**
 * Custom UI for use with a qr or bar code.
 */
public final class BarCodeSurfaceView extends SurfaceView {
    /**
     * Companion object
     */
    public static final class Companion {
    }

    public BarCodeSurfaceView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public BarCodeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The paint fields are already built here because field initializers run after the super
        // constructor and before this body.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        strokePaint.setColor(0xffff0000);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xa0000000);

        // SurfaceView skips onDraw by default, and clearing willNotDraw lets the overlay draw.
        setWillNotDraw(false);
    }

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) getWidth();
        float height = (float) getHeight();

        // These are ratios of the width and height for the frames that
        // target the bar codes.
        float topEdge = height * 0.16666667f;
        canvas.drawRect(0, 0, width, topEdge, fillPaint);

        float bottomEdge = height * 0.8333333f;
        canvas.drawRect(0, bottomEdge, width, height, fillPaint);

        float leftEdge = width * 0.2f;
        canvas.drawRect(0, topEdge, leftEdge, bottomEdge, fillPaint);

        float rightEdge = width * 0.8f;
        canvas.drawRect(rightEdge, topEdge, width, bottomEdge, fillPaint);

        // Draw three lines at random heights inside the frame.
        int range = (int) (height * 0.6666666f + 0.5f);
        for (int i = 0; i < 3; i++) {
            canvas.drawLine(
                    leftEdge,
                    topEdge + Random.Default.nextInt(range),
                    rightEdge,
                    topEdge + Random.Default.nextInt(range),
                    strokePaint);
        }
    }
}
