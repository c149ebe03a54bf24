/*
 * Holds a node's box as four doubles that change only through setLocation and setSize; a new
 * instance is a zero-size box at the origin.
 */
package y.layout;

/**
 * Plain storage for a node layout.
 */
public class DefaultNodeLayout implements NodeLayout {
  private double x;
  private double y;
  private double width;
  private double height;

  public DefaultNodeLayout() {
  }

  /**
   * Copies the four values once, so later changes to either layout do not affect the other.
   */
  public DefaultNodeLayout(NodeLayout layout) {
    this.x = layout.getX();
    this.y = layout.getY();
    this.width = layout.getWidth();
    this.height = layout.getHeight();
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

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }
}
