/*
 * An image view whose height follows its measured width at a fixed card ratio.
 */
package com.valsara.cardwallet.activity.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView for a credit card (but also a good gift card).
 */
public final class CreditCardImageView extends AppCompatImageView {
    /**
     * Companion object
     */
    public static final class Companion {
    }

    public CreditCardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The height spec is ignored, and the height is the width divided by 1.5636364, truncated:
        // a width of 1000 gives 639.
        setMeasuredDimension(width, (int) (width / 1.5636364f));
    }
}
