/*
 * Holds an immutable width and height pair compared by exact value.
 */
package y.geom;

/**
 * An immutable size.
 */
public class YDimension {
  public final double width;
  public final double height;

  public YDimension(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public boolean equals(Object o) {
    return o instanceof YDimension && ((YDimension) o).width == width && ((YDimension) o).height == height;
  }

  public int hashCode() {
    // Reuses YPoint's hash on the same two numbers, so a dimension hashes like the point (width,
    // height).
    return new YPoint(width, height).hashCode();
  }

  public String toString() {
    return "W: " + width + " H: " + height;
  }
}
