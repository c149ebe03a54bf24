package y.layout.router.polyline;

import java.util.HashMap;

import y.geom.YRectangle;

/**
 * A rectangular cell of the partition of the routing area. Equality is identity.
 */
public class PartitionCell {
  private final YRectangle bounds;
  private final HashMap data = new HashMap();
  /** column and row in the partition, -1 for cells outside of it */
  final int col;
  final int row;

  PartitionCell(YRectangle bounds, int col, int row) {
    this.bounds = bounds;
    this.col = col;
    this.row = row;
  }

  public YRectangle getBounds() {
    return bounds;
  }

  public Object getData(Object key) {
    return data.get(key);
  }

  void setData(Object key, Object value) {
    data.put(key, value);
  }

  double min(boolean xAxis) {
    return xAxis ? bounds.getX() : bounds.getY();
  }

  double max(boolean xAxis) {
    return xAxis ? bounds.getX() + bounds.getWidth() : bounds.getY() + bounds.getHeight();
  }
}
