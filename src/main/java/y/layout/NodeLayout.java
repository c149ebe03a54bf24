package y.layout;

/**
 * Location (upper left corner) and size of a node.
 */
public interface NodeLayout {
  public double getX();

  public double getY();

  public double getWidth();

  public double getHeight();

  public void setLocation(double x, double y);

  public void setSize(double width, double height);
}
