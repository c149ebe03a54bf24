/*
 * Immutable insets for the four sides, with a converter from AWT insets.
 */
package y.geom;

/**
 * Insets given by the four sides.
 */
public class YInsets {
  public final double top;
  public final double left;
  public final double bottom;
  public final double right;

  public YInsets(double top, double left, double bottom, double right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  public YInsets(java.awt.Insets insets) {
    this(insets.top, insets.left, insets.bottom, insets.right);
  }

  /**
   * Converts YInsets or java.awt.Insets; null stays null.
   */
  public static YInsets asYInsets(Object o) {
    // A null argument fails the instanceof test and the cast returns it unchanged; an argument of
    // any other type throws ClassCastException at the cast.
    if (o instanceof java.awt.Insets) {
      return new YInsets((java.awt.Insets) o);
    }
    return (YInsets) o;
  }

  public String toString() {
    return "top: " + top + " left: " + left + " bottom: " + bottom + " right: " + right;
  }
}
