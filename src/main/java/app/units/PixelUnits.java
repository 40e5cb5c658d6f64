/*
 * Exposes a static dp-to-pixel conversion through DimensionBase.computePixels.
 */
package app.units;

public final class PixelUnits extends DimensionBase {

  public static int toPixels(float dp) {
    return DimensionBase.computePixels(dp);
  }

}
