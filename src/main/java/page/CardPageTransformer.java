/*
 * Builds the drag shadow for a card moved between pages: the card's view is drawn smaller,
 * centered under the finger, through a translucent layer.
 */
package page;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * Drag shadow of a card moved to another page: the card's view scaled down and faded.
 */
public final class CardPageTransformer extends View.DragShadowBuilder {
    private final float scale;
    private final float alpha;

    /**
     * @param view  the card's view
     * @param scale size of the shadow relative to the view
     * @param alpha opacity of the shadow, 0 to 1
     */
    public CardPageTransformer(View view, float scale, float alpha) {
        super(view);
        this.scale = scale;
        this.alpha = alpha;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        View view = getView();
        // The system refuses an empty shadow, so it is at least one pixel each way.
        int width = Math.max(1, Math.round(view.getWidth() * scale));
        int height = Math.max(1, Math.round(view.getHeight() * scale));
        outShadowSize.set(width, height);
        // A 200×100 view at scale 0.5 gives a 100×50 shadow, held at (50, 25).
        outShadowTouchPoint.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        View view = getView();
        // Scaling first lets the view draw at full size into the smaller shadow, which is why the
        // layer bounds are given in view units.
        canvas.scale(scale, scale);
        // An alpha of 0.6 gives a layer opacity of 153 out of 255.
        canvas.saveLayerAlpha(0, 0, view.getWidth(), view.getHeight(), Math.round(alpha * 255),
                Canvas.ALL_SAVE_FLAG);
        view.draw(canvas);
        canvas.restore();
    }
}
