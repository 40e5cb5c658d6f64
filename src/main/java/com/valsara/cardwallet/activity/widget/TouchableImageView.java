package com.valsara.cardwallet.activity.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.valsara.cardwallet.application.AppApplication;

/**
 * User interface element that can be employed to correct the scaling and
 * orientation of a logo or bar code.
 * <p>
 * The user will be able to two points on the logo and place them where they
 * correctly correspond to the corner of the bar code or card.
 * </p><p>
 * Once that is done, convert a {@link android.view.View} into a
 * {@link android.graphics.Bitmap}, since it would have the scaling applied.
 * </p>
 */
public final class TouchableImageView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Companion object
     */
    public static final class Companion {
    }

    public TouchableImageView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public TouchableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnTouchListener(this);
        // The MATRIX scale type is needed for setImageMatrix to affect drawing.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * One of two control points: an image coordinate (src) pinned to a view coordinate (dst). A
     * pointerId of -1 means no finger holds it. The matrix is always built from both points,
     * whether they are held or not.
     */
    private static final class PointerState {
        private int pointerId;

        /**
         * Gets the pointer identifier for this pointer state. This can be used
         * to filter out other pointers.
         *
         * @return The identifier for the pointer. If not active, the value is
         * negative.
         */
        public final int getPointerId() {
            return pointerId;
        }

        /**
         * Stores the X coordinate of the target position on the screen when
         * this pointer was active.
         */
        private float dstX;

        public final float getDstX() {
            return dstX;
        }


        /**
         * Stores the X coordinate of the matching position in the image.
         */
        private float srcX;

        public final float getSrcX() {
            return srcX;
        }


        /**
         * Stores the Y coordinate of the target position on the screen when
         * this pointer was active.
         */
        private float dstY;

        public final float getDstY() {
            return dstY;
        }


        /**
         * Stores the Y coordinate of the matching position in the image.
         */
        private float srcY;

        public final float getSrcY() {
            return srcY;
        }


        /**
         * Construct a new pointer state.
         *
         * @param srcX Source X-coordinate of the point
         * @param srcY Source Y-coordinate of the point
         * @param dstX Target X-coordinate of the point
         * @param dstY Target Y-coordinate of the point
         */
        public PointerState(float srcX, float srcY, float dstX, float dstY) {
            this.srcX = srcX;
            this.srcY = srcY;
            this.dstX = dstX;
            this.dstY = dstY;
            this.pointerId = -1;
        }

        /**
         * A pointer state is active, if {@link #pointerId} is non-negative.
         *
         * @return True, if and only if this pointer state is active.
         */
        public final boolean isActive() {
            return pointerId >= 0;
        }

        /**
         * A pointer state is inactive, if {@link #pointerId} is negative.
         *
         * @return True, if and only if this pointer state is inactive.
         */
        public final boolean isInactive() {
            return pointerId < 0;
        }

        /**
         * Move the destination to the new position, if this pointer state
         * tracks the given pointer identifier.
         */
        public final void moveTo(int id, float x, float y) {
            if (pointerId == id) {
                dstX = x;
                dstY = y;
            }
        }

        /**
         * Start tracking the given pointer, from the source point to the
         * destination point.
         */
        public final void start(int id, float[] src, float[] dst) {
            pointerId = id;
            srcX = src[0];
            srcY = src[1];
            dstX = dst[0];
            dstY = dst[1];
        }


        /**
         * Release this pointer state, if it tracks the given pointer.
         *
         * @param id The pointer identifier.
         */
        public final void release(int id) {
            if (pointerId == id) {
                pointerId = -1;
            }
        }

        /**
         * Move this pointer's destination by the offset of the given position
         * from the other pointer's destination.
         */
        public final void moveRelativeTo(PointerState other, float toX, float toY) {
            // Shifts this destination by the gap between (toX, toY) and the other point's current
            // destination. That equals how far the other point is about to move, as long as this
            // runs before the other point is moved.
            dstX += toX - other.dstX;
            dstY += toY - other.dstY;
        }

        @Override
        public String toString() {
            return pointerId + " : {" + srcX + ", " + srcY + "} -> {" + dstX + ", " + dstY + "}";
        }
    }

    private final Matrix matrix = new Matrix();

    private float imageWidth = -1;
    private float imageHeight = -1;

    private Bitmap bitmap;

    // This is the last saved state of the first pointer.
    private float[] savedPointer1;

    // This is the last saved state of the second pointer.
    private float[] savedPointer2;

    // The pointers
    private PointerState pointer1 = new PointerState(0, 0, 0, 0);
    private PointerState pointer2 = new PointerState(0, 0, 0, 0);

    /**
     * Two point pairs give setPolyToPoly a scale, a rotation and a translation. If it fails, the
     * previous image matrix stays in place.
     */
    private void updateMatrix() {
        float src[] = new float[]{
                pointer1.getSrcX(),
                pointer1.getSrcY(),
                pointer2.getSrcX(),
                pointer2.getSrcY()
        };
        float dst[] = new float[]{
                pointer1.getDstX(),
                pointer1.getDstY(),
                pointer2.getDstX(),
                pointer2.getDstY()
        };
        if (matrix.setPolyToPoly(src, 0, dst, 0, 2)) {
            setImageMatrix(matrix);
        } else {
            Log.w("TouchableImageView", "Fail to set matrix");
        }
    }

    public static final void onGlobalLayoutReady(TouchableImageView view) {
        view.fitToView();
    }

    /**
     * Return the nearest point to the touch location.
     *
     * @param x The X-coordinate of the touch location.
     * @param y The Y-coordinate of the touch location.
     */
    private PointerState findNearestPointer(float x, float y) {
        // If both points are free, the nearer one by squared distance to its destination is
        // picked, with pointer2 winning ties. If one is held, the free one is returned. If both
        // are held, null is returned, so a third finger is ignored.
        if (pointer1.isInactive()) {
            if (pointer2.isActive()) {
                return pointer1;
            }
            return (pointer1.getDstX() - x) * (pointer1.getDstX() - x) +
                    (pointer1.getDstY() - y) * (pointer1.getDstY() - y) <
                    (pointer2.getDstX() - x) * (pointer2.getDstX() - x) +
                            (pointer2.getDstY() - y) * (pointer2.getDstY() - y) ?
                    pointer1 : pointer2;
        } else if (pointer2.isInactive()) {
            return pointer2;
        } else {
            return null;
        }
    }

    /**
     * Apply the point list to the pointer states.
     */
    private void applyPoints() {
        // The saved arrays hold source points in image pixels and destinations as fractions of the
        // view size. Destinations are therefore scaled back by the current size; a saved 0.5 in a
        // view 800 pixels wide becomes 400.
        float maxX = getWidth();
        float maxY = getHeight();
        float[] points = savedPointer1;
        float pX1 = points[0];
        float pY1 = points[1];
        float pX2 = points[2] * maxX;
        float pY2 = points[3] * maxY;
        pointer1 = new PointerState(pX1, pY1, pX2, pY2);
        points = savedPointer2;
        float oX = points[0];
        float oY = points[1];
        float oX2 = points[2] * maxX;
        float oY2 = points[3] * maxY;
        pointer2 = new PointerState(oX, oY, oX2, oY2);
        updateMatrix();
    }

    /**
     * Reposition the two points.
     */
    private void fitToView() {
        // Without saved state, the image origin maps to the view origin and the far image corner
        // maps to that corner times zoom. zoom is the smaller of the two axis ratios, so the whole
        // image fits. A padding of 1 uses the last pixel index. An 800×512 view and a 1601×1001
        // image give zoom = min(799/1600, 511/1000) = 0.4994.
        if (savedPointer1 == null || savedPointer2 == null) {
            pointer1 = new PointerState(0, 0, 0, 0);
            float screenX = getWidth();
            float screenY = getHeight();
            int padding = 1;
            float zoom = Math.min((screenX - padding) / (imageWidth - padding), (screenY - padding) / (imageHeight - padding));
            pointer2 = new PointerState(imageWidth - padding, imageHeight - padding, (imageWidth - padding) * zoom, (imageHeight - padding) * zoom);
            updateMatrix();
        } else {
            applyPoints();
        }
    }

    public final void restoreState(Bundle savedInstanceState) {
        savedPointer1 = savedInstanceState.getFloatArray("p1");
        savedPointer2 = savedInstanceState.getFloatArray("p2");
        // Points are applied at once only when both the view and the bitmap have sizes. Otherwise
        // fitToView picks up the arrays after layout or setImageBitmap. A missing key leaves its
        // array null, and fitToView then falls back to the default fit.
        if (savedPointer1 != null && savedPointer2 != null && getWidth() > 0 && imageWidth > 0) {
            applyPoints();
        }
    }


    public final Bitmap getBitmap() {
        if (bitmap == null) {
            return null;
        } else {
            Point pt = AppApplication.Companion.getScreenSize();
            int width = Math.min(pt.x, pt.y);
            // The output width is the smaller screen side and the height follows the card ratio.
            // The matrix is scaled by output width over view width; a 1080-wide screen and a
            // 720-wide view give a ratio of 1.5 and a 1080×690 bitmap. The scale goes on a copy, so
            // the matrix this view shows stays as placed.
            float ratio = width / (float) getWidth();
            Matrix output = new Matrix(matrix);
            output.postScale(ratio, ratio);
            setImageMatrix(matrix);
            int height = (int) (width / 1.5636364f);
            Bitmap converted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(converted);
            Paint p = new Paint();
            c.drawBitmap(bitmap, output, p);
            return converted;
        }
    }

    /**
     * Save the scale parameters for this view
     *
     * @param outState The base parameters to add to
     */
    public final void saveState(Bundle outState) {
        // Destinations are stored as fractions of the view size, so this must run after layout. A
        // zero width or height stores non-finite values.
        float screenX = getWidth();
        float screenY = getHeight();
        outState.putFloatArray("p1", new float[]{
                pointer1.getSrcX(),
                pointer1.getSrcY(),
                pointer1.getDstX() / screenX,
                pointer1.getDstY() / screenY,
        });
        outState.putFloatArray("p2", new float[]{
                pointer2.getSrcX(),
                pointer2.getSrcY(),
                pointer2.getDstX() / screenX,
                pointer2.getDstY() / screenY,
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keep the aspect ratio of a card.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Shrinks whichever side exceeds the card ratio: 1000×800 becomes 1000×639, and 1000×500
        // becomes 781×500.
        if (height > width / 1.5636364f) {
            height = (int) (width / 1.5636364f);
        } else {
            width = (int) (height * 1.5636364f);
        }
        setMeasuredDimension(width, height);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no bitmap, returning false means no further events from this gesture reach the
        // listener.
        if (imageWidth < 0 || imageHeight < 0) {
            return false;
        } else {
            // For ACTION_MOVE the index is 0.
            int index = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pointerId = event.getPointerId(index);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    pointer1.release(pointerId);
                    pointer2.release(pointerId);
                    return true;
                }
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    PointerState pointer = findNearestPointer(
                            event.getX(index),
                            event.getY(index));
                    if (pointer == null) {
                        return false;
                    }
                    Matrix inverse = new Matrix();
                    // The touch is mapped back through the inverse matrix to find the image point
                    // under the finger, so that point stays pinned under it. If the matrix cannot
                    // be inverted, the touch is consumed without starting a pointer.
                    if (matrix.invert(inverse)) {
                        float[] orig = new float[]{
                                event.getX(index),
                                event.getY(index)
                        };
                        float[] imagePoint = new float[2];
                        inverse.mapPoints(imagePoint, 0, orig, 0, 1);
                        pointer.start(pointerId, imagePoint, orig);
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // Reset the state
                    if (pointer1.isActive()) {
                        pointer1.release(pointer1.getPointerId());
                    }
                    if (pointer2.isActive()) {
                        pointer2.release(pointer2.getPointerId());
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (pointer1.isInactive() && pointer2.isInactive()) {
                        return false;
                    }
                    // Now, adjust the pointer locations by the difference
                    // from the original point to the released point.
                    if (pointer1.isInactive()) {
                        // While one finger is held, the free point moves by the same offset, so
                        // the image translates without scaling or rotating. This must run before
                        // the moveTo loop, because moveRelativeTo reads the held pointer's
                        // previous destination. It uses pointer 0's coordinates.
                        pointer1.moveRelativeTo(
                                pointer2,
                                event.getX(index),
                                event.getY(index));
                    }
                    if (pointer2.isInactive()) {
                        pointer2.moveRelativeTo(
                                pointer1,
                                event.getX(index),
                                event.getY(index));
                    }
                    // Update points
                    for (index = 0; index < event.getPointerCount(); index++) {
                        pointerId = event.getPointerId(index);
                        pointer1.moveTo(
                                pointerId,
                                event.getX(index),
                                event.getY(index));
                        pointer2.moveTo(
                                pointerId,
                                event.getX(index),
                                event.getY(index));
                    }
                    // Adjust the matrix
                    updateMatrix();
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        // A null bitmap resets both sizes to -1, which turns off touch handling.
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            if ((getWidth() > 0) && (getHeight() > 0)) {
                fitToView();
            } else {
                // If the view is not laid out yet, the fit waits for the first global layout. The
                // listener removes itself, so the fit runs only once.
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        onGlobalLayoutReady(TouchableImageView.this);
                    }
                });
            }
        } else {
            imageWidth = imageHeight = -1;
        }
    }
}
