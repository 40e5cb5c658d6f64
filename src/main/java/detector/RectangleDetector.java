package detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/**
 * <p>
 * Detects a candidate barcode-like rectangular region within an image. It
 * starts around the center of the image, increases the size of the candidate
 * region until it finds a white rectangular region, and then determines the
 * corners of the region by scanning diagonally for black points.
 * </p>
 */
public final class RectangleDetector {

  private final BitMatrix image;
  private final int height;
  private final int width;
  private final int leftInit;
  private final int rightInit;
  private final int downInit;
  private final int upInit;

  public RectangleDetector(BitMatrix image) throws NotFoundException {
    this(image, 10, image.getWidth()/2, image.getHeight()/2);
  }

  /**
   * The starting square is centred on (x, y) and spans initSize/2 on each side. For example, a
   * 100x80 image with initSize 10 gives left 45, right 55, up 35 and down 45.
   */
  public RectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
    this.image = image;
    height = image.getHeight();
    width = image.getWidth();
    int _halfsize = initSize / 2;
    leftInit = x - _halfsize;
    rightInit = x + _halfsize;
    upInit = y - _halfsize;
    downInit = y + _halfsize;
    // The whole starting square must lie inside the image, or detection is refused here instead of
    // in detect().
    if (upInit < 0 || leftInit < 0 || downInit >= height || rightInit >= width) {
      throw NotFoundException.getNotFoundInstance();
    }
  }

  /**
   * Grows the initial square until all its borders are white and then finds the
   * four corner points of the black region inside it.
   *
   * @return the four corner points of the region
   * @throws NotFoundException if the region reaches the image border or a corner
   *         point cannot be found
   */
  public ResultPoint[] detect() throws NotFoundException {

    int left = leftInit;
    int right = rightInit;
    int up = upInit;
    int down = downInit;
    boolean sizeExceeded = false;
    boolean aBlackPointFoundOnBorder = true;
    boolean atLeastOneBlackPointFoundOnRight = false;
    boolean atLeastOneBlackPointFoundOnBottom = false;
    boolean atLeastOneBlackPointFoundOnLeft = false;
    boolean atLeastOneBlackPointFoundOnTop = false;
    boolean atLeastOneBlackPointFoundOnBorder = false;

    // Growing one side lengthens the segments the other sides test, so every side is tested again
    // until a full pass moves no side because of black.
    while (aBlackPointFoundOnBorder) {

      aBlackPointFoundOnBorder = false;

      // .....
      // .   |
      // .....
      boolean rightBorderNotWhite = true;
      // Until a side has met black once, it keeps moving even over white, so the box first reaches
      // the region and only then needs a white edge to stop.
      while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
        rightBorderNotWhite = containsBlack(up, down, right, false);
        if (rightBorderNotWhite) {
          right++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnRight = true;
        } else if (!atLeastOneBlackPointFoundOnRight) {
          right++;
        }
      }

      // Reaching the image border on any side ends the search, and detect() then throws.
      if (right >= width) {
        sizeExceeded = true;
        break;
      }

      // .....
      // .   .
      // .___.
      boolean bottomBorderNotWhite = true;
      while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && down < height) {
        bottomBorderNotWhite = containsBlack(left, right, down, true);
        if (bottomBorderNotWhite) {
          down++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBottom = true;
        } else if (!atLeastOneBlackPointFoundOnBottom) {
          down++;
        }
      }

      if (down >= height) {
        sizeExceeded = true;
        break;
      }

      // .....
      // |   .
      // .....
      boolean leftBorderNotWhite = true;
      while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
        leftBorderNotWhite = containsBlack(up, down, left, false);
        if (leftBorderNotWhite) {
          left--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnLeft = true;
        } else if (!atLeastOneBlackPointFoundOnLeft) {
          left--;
        }
      }

      if (left < 0) {
        sizeExceeded = true;
        break;
      }

      // .___.
      // .   .
      // .....
      boolean topBorderNotWhite = true;
      while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && up >= 0) {
        topBorderNotWhite = containsBlack(left, right, up, true);
        if (topBorderNotWhite) {
          up--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnTop = true;
        } else if (!atLeastOneBlackPointFoundOnTop) {
          up--;
        }
      }

      if (up < 0) {
        sizeExceeded = true;
        break;
      }
      
      if (aBlackPointFoundOnBorder) {
        atLeastOneBlackPointFoundOnBorder = true;
      }

    }

    // A corner search runs only when the box closed on all four sides and at least one pass met
    // black.
    if (!sizeExceeded && atLeastOneBlackPointFoundOnBorder) {

      // Get a black point on each side as pseudocorners
      int maxSize = right - left;

      ResultPoint upLeft = null;

      // Scan diagonals from the left/down corner until a black pixel is found
      for (int i = 1; i < maxSize; i++) {
        // Each step tests a diagonal of length i that cuts off the box corner (left, down).
        // Because i grows, the black pixel found is the one nearest that corner. Diagonals are
        // capped by the box width.
        upLeft = findBlackPoint(left, down - i , left + i, down);
        if (upLeft != null) {
          break;
        }
      }
      if (upLeft == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      ResultPoint downLeft = null;

      // Scan diagonals from the left/up corner until a black pixel is found
      for (int i = 1; i < maxSize; i++) {
        // This is the same search from corner (left, up).
        downLeft = findBlackPoint(left, up + i, left + i, up);
        if (downLeft != null) {
          break;
        }
      }
      if (downLeft == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      ResultPoint downRight = null;

      // Scan diagonals from the right/up corner until a black pixel is found
      for (int i = 1; i < maxSize; i++) {
        // This is the same search from corner (right, up).
        downRight = findBlackPoint(right, up + i, right - i, up);
        if (downRight != null) {
          break;
        }
      }
      if (downRight == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      ResultPoint upRight = null;

      // Scan diagonals from the right/down corner until a black pixel is found
      for (int i = 1; i < maxSize; i++) {
        // This is the same search from corner (right, down).
        upRight = findBlackPoint(right, down - i, right - i, down);
        if (upRight != null) {
          break;
        }
      }

      if (upRight == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      // Given the parameter order of expandCorners, the result holds, in this order, the shifted
      // downLeft, upLeft, downRight and upRight found above.
      return expandCorners(upRight, upLeft, downRight, downLeft);
    }

    throw NotFoundException.getNotFoundInstance();
  }

  /**
   * Shifts each of the four corner points by one pixel; the direction depends on
   * which half of the image the first point lies in.
   */
  private ResultPoint[] expandCorners(ResultPoint downRight, ResultPoint downLeft, ResultPoint upRight, ResultPoint upLeft)
  {
    float downRightX = downRight.getX();
    float downRightY = downRight.getY();
    float downLeftX = downLeft.getX();
    float downLeftY = downLeft.getY();
    float upRightX = upRight.getX();
    float upRightY = upRight.getY();
    float upLeftX = upLeft.getX();
    float upLeftY = upLeft.getY();

    // Float division keeps the midpoint exact for odd widths. Only the first point's x picks which
    // set of one-pixel shifts applies to all four points.
    if (downRightX < width / 2f) {
      return new ResultPoint[] {new ResultPoint(upLeftX - 1, upLeftY + 1),
                          new ResultPoint(downLeftX + 1, downLeftY + 1),
                          new ResultPoint(upRightX - 1, upRightY - 1),
                          new ResultPoint(downRightX + 1, downRightY - 1)};
    } else {
      return new ResultPoint[] {new ResultPoint(upLeftX + 1, upLeftY + 1),
                          new ResultPoint(downLeftX + 1, downLeftY - 1),
                          new ResultPoint(upRightX - 1, upRightY + 1),
                          new ResultPoint(downRightX - 1, downRightY - 1)};
    }
  }

  /**
   * Determines whether a black pixel lies on the given line segment
   *
   * @param horizontal 
   *          if true, loops through x with a single value of y; otherwise loops
   *          through y with a single value of x
   * @param fixed
   *          y-coordinate if horizontal, x-coordinate otherwise
   * @return true if at least one black pixel is found
   */
  private boolean containsBlack (int from, int to, int fixed, boolean horizontal) {
    // Both ends are inclusive, and from > to finds nothing. The growth loops stop at the image
    // border before a side can leave it, so the coordinates stay inside.
    if (horizontal) {
      for (int x = from; x <= to; x++) {
        if (image.get(x, fixed)) {
          return true;
        }
      }   
    } else {
      for (int y = from; y <= to; y++) {
        if (image.get(fixed, y)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Finds the first black pixel on the segment between two points
   *
   * @param fromX source x-coordinate
   * @param fromY source y-coordinate
   * @param toX destination
   * @param toY destination
   * @return the first black point found, or null if there is none
   */
  private ResultPoint findBlackPoint(float fromX,
                              float fromY,
                              float toX,
                              float toY) {
    // The endpoint is not sampled: i runs to distance - 1. From (10,20) to (13,24), distance is 5
    // and the steps are 0.6 and 0.8, so the last sample is (12.4, 23.2), which rounds to (12, 23).
    int distance = MathUtils.round(MathUtils.distance(fromX, fromY, toX, toY));
    float xStep = (toX - fromX) / distance;
    float yStep = (toY - fromY) / distance;

    for (int i = 0; i < distance; i++) {
      int x = MathUtils.round(fromX + i * xStep);
      int y = MathUtils.round(fromY + i * yStep);
      if (image.get(x, y)) {
        return new ResultPoint(x, y);
      }
    }
    return null;
  }

}
