package detector;

/**
 * General math-related and numeric utility functions.
 */
public final class MathUtils {

  /**
   * Rounds its argument to the nearest int, where x.5 rounds away from zero.
   *
   * @param d real value to round
   * @return nearest {@code int}
   */
  public static int round(float d) {
    // Casting to int truncates toward zero, so adding 0.5 with the sign of d rounds halves away
    // from zero: 2.5 gives 3, -2.5 gives -3, -2.4 gives -2.
    return (int) (d + (d < 0.0f ? -0.5f : 0.5f));
  }

  /**
   * Calculates euclidean distance between two points
   * @param aX 1st point x coordinate
   * @param aY 1st point y coordinate
   * @param bX 2nd point x coordinate
   * @param bY 2nd point y coordinate
   * @return euclidean distance between points
   */
  public static float distance(float aX, float aY, float bX, float bY) {
    float xDiff = aX - bX;
    float yDiff = aY - bY;
    return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
  }

  /**
   * Calculates euclidean distance between two points
   * @param aX 1st point x coordinate
   * @param aY 1st point y coordinate
   * @param bX 2nd point x coordinate
   * @param bY 2nd point y coordinate
   * @return euclidean distance between points
   */
  public static float distance(int aX, int aY, int bX, int bY) {
    // Differences are squared as ints before the conversion to double in Math.sqrt.
    int xDiff = aX - bX;
    int yDiff = aY - bY;
    return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
  }

  /**
   * Sums an array of ints.
   *
   * @param array array of ints
   * @return sum of ints in array
   */
  public static int sum(int[] array) {
    // An empty array gives 0.
    int count = 0;
    for (int a : array) {
      count += a;
    }
    return count;
  }

}
