package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextDrawableHelper {
  private final TextPaint a;
  private boolean d;
  private float c;
  private TextAppearance f;

  private final TextAppearanceFontCallback b =
      new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
          // Synchronous results are skipped here because h() sets the dirty flag and notifies the
          // callback itself after applying the appearance.
          if (fontResolvedSynchronously) {
            return;
          }

          TextDrawableHelper.this.d = true;
          TextDrawableDelegate callback = TextDrawableHelper.this.e.get();
          if (callback != null) {
            callback.a();
          }
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
          // A font that fails to load still changes what gets drawn, so the width is invalidated
          // and the callback is told, as on success.
          TextDrawableHelper.this.d = true;
          TextDrawableDelegate callback = TextDrawableHelper.this.e.get();
          if (callback != null) {
            callback.a();
          }
        }
      };

  private WeakReference<TextDrawableDelegate> e;

  public TextDrawableHelper(TextDrawableDelegate callback) {
    // Starts dirty so the first f() call measures.
    d = true;
    e = new WeakReference<>(null);
    a = new TextPaint(1);

    g(callback);
  }

  private float c(CharSequence text) {
    return text == null ? 0 : a.measureText(text, 0, text.length());
  }

  public TextAppearance d() {
    return f;
  }

  public TextPaint e() {
    return a;
  }

  // Returns the cached width unless it was marked dirty.
  public float f(String text){

    // The cache is not keyed by text, so a caller passing new text must call i(true) first or it
    // gets the old width.
    if(!d)
      return c;

    c = c(text);

    d = false;
    return c;
  }

  public void g(TextDrawableDelegate callback) {
    e = new WeakReference<>(callback);
  }

  public void h(TextAppearance textAppearance, Context context) {
    if (this.f != textAppearance) {
      this.f = textAppearance;
      if(textAppearance != null) {
        textAppearance.updateMeasureState(context, a, b);

        TextDrawableDelegate callback = e.get();
        if (callback != null) {
          // The drawable state is copied between the two appearance calls, so j() sees the
          // callback's current state.
          a.drawableState = callback.getState();
        }

        textAppearance.updateDrawState(context, a, b);
        d = true;
      }

      TextDrawableDelegate callback = e.get();
      if (callback != null) {
        callback.a();
        callback.onStateChange(callback.getState());
      }
    }
  }

  public void i(boolean newDirty) {
    d = newDirty;
  }

  public void j(Context context){
    f.updateDrawState(context, a, b);
  }

  public interface TextDrawableDelegate {
    void a();

    int[] getState();

    boolean onStateChange(int[] stateSet);
  }
}
