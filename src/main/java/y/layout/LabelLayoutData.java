package y.layout;

import y.geom.OrientedRectangle;

/**
 * The box of a label as a layouter sees it. x/y are the box centre minus half its width and
 * height, so setLocation moves the centre of the (possibly rotated) box.
 */
public class LabelLayoutData {
  private final OrientedRectangle bounds;
  private PreferredPlacementDescriptor descriptor;

  public LabelLayoutData(OrientedRectangle bounds) {
    this(bounds, null);
  }

  public LabelLayoutData(OrientedRectangle bounds, PreferredPlacementDescriptor descriptor) {
    this.bounds = bounds;
    this.descriptor = descriptor;
  }

  public OrientedRectangle getBounds() {
    return bounds;
  }

  public double getX() {
    return bounds.getCenter().x - bounds.getWidth() * 0.5;
  }

  public double getY() {
    return bounds.getCenter().y - bounds.getHeight() * 0.5;
  }

  public double getWidth() {
    return bounds.getWidth();
  }

  public double getHeight() {
    return bounds.getHeight();
  }

  public void setLocation(double x, double y) {
    bounds.setCenter(x + bounds.getWidth() * 0.5, y + bounds.getHeight() * 0.5);
  }

  public PreferredPlacementDescriptor getPreferredPlacementDescriptor() {
    return descriptor;
  }

  public void setPreferredPlacementDescriptor(PreferredPlacementDescriptor descriptor) {
    this.descriptor = descriptor;
  }
}
