/*
 * Holds a fixed array of points and derives segments from consecutive pairs. The array is copied
 * on the way in and on the way out, so the path does not change after construction. The private
 * Cursor walks either the points or the segments by one index, taking segments from
 * getLineSegment.
 */
package y.geom;

import java.util.List;

/**
 * An immutable sequence of points.
 */
public class YPointPath {
  private final YPoint[] points;

  public YPointPath() {
    this(new YPoint[0]);
  }

  public YPointPath(YPoint[] points) {
    this.points = (YPoint[]) points.clone();
  }

  public YPointPath(List points) {
    this.points = (YPoint[]) points.toArray(new YPoint[points.size()]);
  }

  /**
   * The number of points.
   */
  public int length() {
    return points.length;
  }

  public YPoint getFirst() {
    return points.length > 0 ? points[0] : null;
  }

  public YPoint getLast() {
    return points.length > 0 ? points[points.length - 1] : null;
  }

  /**
   * The segment from point <code>i</code> to point <code>i + 1</code>, or null if there is none.
   */
  public LineSegment getLineSegment(int i) {
    // Valid i run from 0 to length - 2: for three points, i = 0 and 1 give segments and i = 2
    // gives null, as does any i for a path with fewer than two points.
    return i >= 0 && i < points.length - 1 ? new LineSegment(points[i], points[i + 1]) : null;
  }

  public YPoint[] toArray() {
    return (YPoint[]) points.clone();
  }

  public YPointPath createReverse() {
    YPoint[] r = new YPoint[points.length];
    for (int i = 0; i < r.length; i++) {
      // Index i takes the point mirrored from the end; the constructor then copies r once more.
      r[i] = points[points.length - 1 - i];
    }
    return new YPointPath(r);
  }

  public YPointCursor points() {
    return new Cursor(false);
  }

  public YLineSegmentCursor lineSegments() {
    return new Cursor(true);
  }

  public String toString() {
    return java.util.Arrays.asList(points).toString();
  }

  private class Cursor implements YPointCursor, YLineSegmentCursor {
    private final boolean segments;
    private final int size;
    private int i;

    Cursor(boolean segments) {
      this.segments = segments;
      // A path of n points has n - 1 segments; the max keeps an empty path at 0 segments instead
      // of -1.
      this.size = segments ? Math.max(0, points.length - 1) : points.length;
    }

    public boolean ok() {
      return i >= 0 && i < size;
    }

    public void next() {
      i++;
    }

    public void toFirst() {
      i = 0;
    }

    public int size() {
      return size;
    }

    public Object current() {
      return segments ? (Object) lineSegment() : point();
    }

    public YPoint point() {
      return points[i];
    }

    public LineSegment lineSegment() {
      return getLineSegment(i);
    }
  }
}
