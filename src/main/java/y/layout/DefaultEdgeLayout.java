/*
 * Stores an edge's bends in order in a list and its two end points in fields, with no checks
 * beyond those of ArrayList.
 */
package y.layout;

import java.util.ArrayList;

import y.geom.YPoint;

/**
 * Plain storage for an edge layout. End points start at the node centers.
 */
public class DefaultEdgeLayout implements EdgeLayout {
  private final ArrayList points = new ArrayList();
  private YPoint sourcePoint = new YPoint(0, 0);
  private YPoint targetPoint = new YPoint(0, 0);

  public DefaultEdgeLayout() {
  }

  /**
   * Copies the bend list and the end point references from another layout; the YPoint objects
   * themselves are shared, not duplicated.
   */
  public DefaultEdgeLayout(EdgeLayout layout) {
    for (int i = 0; i < layout.pointCount(); i++) {
      points.add(layout.getPoint(i));
    }
    sourcePoint = layout.getSourcePoint();
    targetPoint = layout.getTargetPoint();
  }

  public int pointCount() {
    return points.size();
  }

  public YPoint getPoint(int index) {
    return (YPoint) points.get(index);
  }

  /**
   * Replaces the point at an existing index with a new YPoint; an index outside 0..pointCount()-1
   * throws from ArrayList.set.
   */
  public void setPoint(int index, double x, double y) {
    points.set(index, new YPoint(x, y));
  }

  public void addPoint(double x, double y) {
    points.add(new YPoint(x, y));
  }

  public void clearPoints() {
    points.clear();
  }

  public YPoint getSourcePoint() {
    return sourcePoint;
  }

  public YPoint getTargetPoint() {
    return targetPoint;
  }

  public void setSourcePoint(YPoint point) {
    sourcePoint = point;
  }

  public void setTargetPoint(YPoint point) {
    targetPoint = point;
  }
}
