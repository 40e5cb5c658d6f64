/*
 * Measures and styles text for a drawable: setTextAppearance loads a TextAppearance into the
 * shared TextPaint, marks the cached width stale and tells the delegate, and getTextWidth measures
 * again only while the width is stale. Fonts that finish loading later reach the same flag and
 * delegate through fontCallback. The delegate is held weakly, so every notification is skipped
 * once it has been collected.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextDrawableHelper {
  /**
   * Shared with callers through getTextPaint, so changes made to it from outside also bypass the
   * width cache.
   */
  private final TextPaint textPaint;
  private boolean textWidthDirty;
  private float textWidth;
  private TextAppearance textAppearance;

  private final TextAppearanceFontCallback fontCallback =
      new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
          // Synchronous results are skipped here because setTextAppearance() sets the dirty flag and notifies the
          // callback itself after applying the appearance.
          if (fontResolvedSynchronously) {
            return;
          }

          TextDrawableHelper.this.textWidthDirty = true;
          TextDrawableDelegate callback = TextDrawableHelper.this.delegate.get();
          if (callback != null) {
            callback.onTextSizeChange();
          }
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
          // A font that fails to load still changes what gets drawn, so the width is invalidated
          // and the callback is told, as on success.
          TextDrawableHelper.this.textWidthDirty = true;
          TextDrawableDelegate callback = TextDrawableHelper.this.delegate.get();
          if (callback != null) {
            callback.onTextSizeChange();
          }
        }
      };

  /**
   * Never null, since the constructor sets an empty reference before setDelegate; only its
   * referent may be null.
   */
  private WeakReference<TextDrawableDelegate> delegate;

  public TextDrawableHelper(TextDrawableDelegate callback) {
    // Starts dirty so the first getTextWidth() call measures.
    textWidthDirty = true;
    delegate = new WeakReference<>(null);
    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    setDelegate(callback);
  }

  private float calculateTextWidth(CharSequence text) {
    // Null text measures 0, and that result is cached like any other width.
    return text == null ? 0 : textPaint.measureText(text, 0, text.length());
  }

  public TextAppearance getTextAppearance() {
    return textAppearance;
  }

  public TextPaint getTextPaint() {
    return textPaint;
  }

  // Returns the cached width unless it was marked dirty.
  public float getTextWidth(String text){

    // The cache is not keyed by text, so a caller passing new text must call setTextWidthDirty(true)
    // first or it gets the old width.
    if(!textWidthDirty)
      return textWidth;

    textWidth = calculateTextWidth(text);

    textWidthDirty = false;
    return textWidth;
  }

  public void setDelegate(TextDrawableDelegate callback) {
    delegate = new WeakReference<>(callback);
  }

  public void setTextAppearance(TextAppearance textAppearance, Context context) {
    // Compared by identity, so passing the same instance again does nothing even if its attributes
    // changed meanwhile.
    if (this.textAppearance != textAppearance) {
      this.textAppearance = textAppearance;
      // A null appearance leaves the paint with its previous styling and the width flag untouched,
      // but the delegate is still notified below.
      if(textAppearance != null) {
        textAppearance.updateMeasureState(context, textPaint, fontCallback);

        TextDrawableDelegate callback = delegate.get();
        if (callback != null) {
          // The drawable state is copied between the two appearance calls, so updateTextPaintDrawState() sees the
          // callback's current state.
          textPaint.drawableState = callback.getState();
        }

        textAppearance.updateDrawState(context, textPaint, fontCallback);
        // Set after both updates, since each can change font or size and so the measured width.
        textWidthDirty = true;
      }

      TextDrawableDelegate callback = delegate.get();
      if (callback != null) {
        callback.onTextSizeChange();
        // Size news comes before state news; the boolean onStateChange returns is ignored.
        callback.onStateChange(callback.getState());
      }
    }
  }

  public void setTextWidthDirty(boolean newDirty) {
    textWidthDirty = newDirty;
  }

  /**
   * Requires a text appearance already set; with none this throws NullPointerException.
   */
  public void updateTextPaintDrawState(Context context){
    textAppearance.updateDrawState(context, textPaint, fontCallback);
  }

  public interface TextDrawableDelegate {
    void onTextSizeChange();

    int[] getState();

    boolean onStateChange(int[] stateSet);
  }
}
