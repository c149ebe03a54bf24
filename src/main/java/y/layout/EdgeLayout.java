package y.layout;

import y.geom.YPoint;

/**
 * Bends and end points of an edge. The end points are relative to the centers of the end nodes.
 */
public interface EdgeLayout {
  public int pointCount();

  public YPoint getPoint(int index);

  public void setPoint(int index, double x, double y);

  public void addPoint(double x, double y);

  public void clearPoints();

  public YPoint getSourcePoint();

  public YPoint getTargetPoint();

  public void setSourcePoint(YPoint point);

  public void setTargetPoint(YPoint point);
}
