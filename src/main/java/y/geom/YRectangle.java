/*
 * Immutable axis-parallel rectangle with containment and overlap tests that include the boundary.
 */
package y.geom;

/**
 * An immutable axis-parallel rectangle given by its upper left corner and its size.
 */
public class YRectangle {
  public final double x;
  public final double y;
  public final double width;
  public final double height;

  public YRectangle(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public boolean contains(double px, double py) {
    return px >= x && px <= x + width && py >= y && py <= y + height;
  }

  public boolean contains(YPoint p) {
    return contains(p.x, p.y);
  }

  /**
   * Tests only the upper left and lower right corners; with non-negative sizes, both inside means
   * the whole rectangle is inside.
   */
  public boolean contains(YRectangle r) {
    return contains(r.x, r.y) && contains(r.x + r.width, r.y + r.height);
  }

  /**
   * Whether the two closed rectangles have a point in common.
   */
  public static boolean intersects(YRectangle r1, YRectangle r2) {
    // Boundaries count, so rectangles that only touch intersect: (0,0,10,10) and (10,0,5,5) meet
    // along x = 10 and give true.
    return r1.x <= r2.x + r2.width && r2.x <= r1.x + r1.width && r1.y <= r2.y + r2.height && r2.y <= r1.y + r1.height;
  }

  public String toString() {
    return "X: " + x + " Y: " + y + " W: " + width + " H: " + height;
  }
}
