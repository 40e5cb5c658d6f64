/*
 * Converts dp to pixels with the system display metrics, so no Context is needed; 10dp at density
 * 2 gives 20.
 */
package app.units;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimensionBase {

  /**
   * Density-independent pixels to pixels on this display, rounded to the nearest whole pixel.
   */
  public static int computePixels(float dp) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        Resources.getSystem().getDisplayMetrics()));
  }
}
